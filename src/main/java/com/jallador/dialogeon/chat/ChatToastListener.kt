/*
 * Turns each incoming ChatRelay message into a short text notice, shown only when ChatToasts
 * allows it for that peer, and prefers the in-app host over an OS toast.
 */
package com.jallador.dialogeon.chat

import android.content.Context
import android.widget.Toast

internal class ChatToastListener(private val appCtx: Context) : ChatRelay.Listener {
    override fun onIncomingMessage(item: ChatItem) {
        if (!ChatToasts.shouldShowToastForPeer(item.peerUserId)) return

        // A missing or blank name falls back to the peer id, giving for example "p1: hi".
        val peerLabel = item.peerName?.trim()?.takeIf { it.isNotEmpty() } ?: item.peerUserId
        val msg = "$peerLabel: ${item.text}"
        val host = ChatToasts.inAppHost.get()
        if (host != null) {
            host.show(msg)
        } else {
            Toast.makeText(appCtx, msg, Toast.LENGTH_LONG).show()
        }
    }
}
