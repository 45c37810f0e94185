package com.jallador.dialogeon.chat

import android.content.Context
import androidx.core.content.edit

/** Unread incoming messages per peer: their count and the last one's preview and time. */
object UnreadIndex {
    private const val PREFS = "chat_unread_v1"

    @JvmStatic
    @Synchronized
    fun incrementIncoming(context: Context, peerUserId: String, preview: String, ts: Long) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.edit {
            putInt("count_$peerUserId", sp.getInt("count_$peerUserId", 0) + 1)
            putString("preview_$peerUserId", preview)
            putLong("ts_$peerUserId", ts)
        }
    }

    @JvmStatic
    @Synchronized
    fun clearForPeer(context: Context, peerUserId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            remove("count_$peerUserId")
            remove("preview_$peerUserId")
            remove("ts_$peerUserId")
        }
    }

    @JvmStatic
    @Synchronized
    fun clearAll(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { clear() }
    }
}
