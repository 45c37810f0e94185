/*
 * Keeps the open chat screen's state in atomic fields and answers whether an incoming message
 * should be suppressed or shown as a toast. start registers a single ChatToastListener on
 * ChatRelay, and that listener asks shouldShowToastForPeer for each incoming message. setChatState
 * records which peer is open, whether the screen is visible, and whether the list is at the
 * bottom. An optional InAppHost replaces the OS toast.
 */
package com.jallador.dialogeon.chat

import android.content.Context
import kotlin.jvm.JvmStatic
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Central incoming-chat listener.
 *
 * An incoming message is shown as a toast only while the chat screen with that
 * peer is visible and the user is scrolled away from the bottom.
 */
object ChatToasts {
    private val started = AtomicBoolean(false)
    private val visiblePeerId = AtomicReference<String?>(null)
    private val isChatVisible = AtomicBoolean(false)
    private val isChatPinnedToBottom = AtomicBoolean(false)

    /** When set, shows the text in place of an OS [android.widget.Toast]. */
    internal val inAppHost = AtomicReference<InAppHost?>(null)

    fun interface InAppHost {
        fun show(text: String)
    }

    fun setInAppHost(host: InAppHost?) {
        inAppHost.set(host)
    }

    fun start(context: Context) {
        // compareAndSet means repeated start calls register the listener only once; the
        // application context is kept rather than the caller's context.
        if (!started.compareAndSet(false, true)) return
        val appCtx = context.applicationContext
        ChatRelay.addListener(ChatToastListener(appCtx))
    }

    /**
     * The peer id is stored even when visible is false; both checks read isChatVisible first, so a
     * hidden screen never matches.
     */
    fun setChatState(peerUserId: String, visible: Boolean, pinnedToBottom: Boolean) {
        visiblePeerId.set(peerUserId)
        isChatVisible.set(visible)
        isChatPinnedToBottom.set(pinnedToBottom)
    }

    @JvmStatic
    fun getVisiblePeerUserId(): String? = visiblePeerId.get()

    @JvmStatic
    fun isChatScreenVisible(): Boolean = isChatVisible.get()

    @JvmStatic
    fun isChatScreenAtBottom(): Boolean = isChatPinnedToBottom.get()

    @JvmStatic
    fun shouldSuppressForPeer(peerUserId: String): Boolean = shouldSuppress(peerUserId)

    @JvmStatic
    fun shouldShowToastForPeer(peerUserId: String): Boolean = shouldShowToast(peerUserId)

    private fun shouldSuppress(fromPeerUserId: String): Boolean {
        if (!isChatVisible.get()) return false
        val visible = visiblePeerId.get()
        return visible != null && visible == fromPeerUserId
    }

    /**
     * Differs from shouldSuppress only in the last step: a visible, matching chat pinned to the
     * bottom gives false, while one scrolled up gives true.
     */
    private fun shouldShowToast(fromPeerUserId: String): Boolean {
        if (!isChatVisible.get()) return false
        val visible = visiblePeerId.get()
        if (visible == null || visible != fromPeerUserId) return false
        return !isChatPinnedToBottom.get()
    }
}
