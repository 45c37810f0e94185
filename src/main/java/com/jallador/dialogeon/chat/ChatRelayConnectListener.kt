/*
 * Turns each relay WebSocket callback into changes of the shared ChatRelay flags and of ChatStore.
 * Opening resets the connection flags and sends an endpoint registration. Only the
 * endpoint.registered frame sets endpointRegistered, flushes queued messages and history requests,
 * and starts a server sync from the stored last sync timestamp. Each text frame is parsed as a
 * JSON envelope: its type picks a handler, and the payload comes from the nested payload object
 * or, if that is absent, from the envelope itself. Closing and failure clear the same flags and
 * schedule a reconnect unless ChatRelay.closed is set.
 */
package com.jallador.dialogeon.chat

import android.content.Context
import android.util.Log
import com.jallador.dialogeon.DeviceDebug
import com.jallador.dialogeon.DeviceIdentity
import com.jallador.dialogeon.UserIdentity
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebSocket listener for the [ChatRelay] connection; maps relay frames onto
 * store and relay state changes.
 */
class ChatRelayConnectListener(
    private val ctx: Context,
) : WebSocketListener() {

    /**
     * Clears registration state left from any previous socket, so endpointRegistered is set again
     * only by this socket's endpoint.registered frame. lastPongAt is seeded with the open time; it
     * is the same field the pong case updates.
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {
        ChatRelay.connecting = false
        ChatRelay.opened = true
        ChatRelay.endpointRegistered = false
        ChatRelay.registeredUserId = null
        ChatRelay.reconnectAttempt = 0
        ChatRelay.lastPongAt = System.currentTimeMillis()
        ChatRelay.scheduleHeartbeat()
        ChatRelay.scheduleHistoryRetryLoop()
        // Registration is sent last, after the flags are reset and the loops are scheduled; its
        // reply is handled in the endpoint.registered case below.
        ChatRelay.sendEndpointRegister()
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Any parse or handler exception, including malformed JSON, is caught and logged below and
        // the frame is dropped; the listener itself returns normally.
        try {
            val envelope = JSONObject(text)
            val type = envelope.optString("type", "")
            // Frames without a payload object are read from their top-level fields, so both a bare
            // {"type":"pong"} and wrapped frames are handled.
            val payload = envelope.optJSONObject("payload") ?: envelope
            // Unknown types match no case and have no effect; a return inside a case ends
            // onMessage for that frame only.
            when (type) {
                "endpoint.registered" -> {
                    // An endpointId of zero or below counts as absent: it is not stored, and the
                    // debug line shows a dash in its place.
                    val endpointId = payload.optLong("endpointId", 0L)
                    if (endpointId > 0) {
                        UserIdentity.setEndpointId(ctx, endpointId)
                    }
                    val serverUserDeviceId = payload.optLong("userDeviceId", 0L).takeIf { it > 0 }
                    val serverDeviceCode = payload.optString("deviceCode", "")
                        .takeIf { it.isNotBlank() }
                    // Device sync is noted only when the server sent at least one of a
                    // userDeviceId above zero or a non-blank deviceCode.
                    if (serverUserDeviceId != null || serverDeviceCode != null) {
                        DeviceIdentity.noteServerDeviceSynced(
                            ctx = ctx,
                            userDeviceId = serverUserDeviceId,
                            deviceCode = serverDeviceCode,
                            userId = payload.optString("userId", "").takeIf { it.isNotBlank() },
                            reason = "endpoint.registered",
                            registeredPub = null,
                        )
                    }
                    DeviceDebug.logSnapshot(
                        "chat_endpoint_registered",
                        "endpointId=${endpointId.takeIf { it > 0 } ?: "—"} " +
                            "userDeviceId=${serverUserDeviceId ?: "—"} " +
                            "deviceCode=${DeviceDebug.shortOpaque(serverDeviceCode)}",
                        DeviceIdentity.getSnapshot(ctx),
                    )
                    // Both flags are set before the flushes and the sync request below run; a
                    // blank userId is stored as null.
                    ChatRelay.endpointRegistered = true
                    ChatRelay.registeredUserId = payload.optString("userId", "").takeIf { it.isNotBlank() }
                    ChatRelay.flushPendingMessages()
                    ChatRelay.flushPendingHistoryRequests()
                    ChatRelay.sendServerSyncNow(ctx, ChatStore.getLastSyncServerTs(ctx))
                }

                "chat.sent" -> {
                    // Each field is applied on its own: a blank id skips the ack, a serverTs of 0
                    // leaves the sync cursor as it is, and a blank toUserId sends no change
                    // notice, while the pending queue is flushed in every case.
                    val id = payload.optString("id", "")
                    val serverTs = payload.optLong("serverTs", 0L)
                    val toUserId = payload.optString("toUserId", "")
                    if (id.isNotBlank()) {
                        ChatStore.markOutgoingAcked(ctx, id)
                    }
                    if (serverTs > 0) {
                        ChatStore.updateLastSyncServerTs(ctx, serverTs)
                    }
                    if (toUserId.isNotBlank()) {
                        ChatRelay.notifyConversationChanged(toUserId)
                    }
                    ChatRelay.flushPendingMessages()
                }

                "chat.sync.result" -> {
                    ChatRelay.handleServerSyncResult(ctx, payload)
                }

                "chat.message" -> {
                    val id = payload.optString("id", "")
                    val fromUserId = payload.optString("fromUserId", "")
                    val fromName = payload.optString("fromName", "").takeIf { it.isNotBlank() }
                    // The conversation key comes from resolvePayloadPeerUserId rather than
                    // fromUserId; the self-echo branch below stores the message under this key as
                    // its toUserId.
                    val storePeerUserId = ChatRelay.resolvePayloadPeerUserId(ctx, payload)
                    val peerName = payload.optString("peerName", payload.optString("toName", ""))
                        .takeIf { it.isNotBlank() }
                    val text = payload.optString("text", "")
                    // A missing ts defaults to the receive time, and a serverTs of 0 means the
                    // frame carried none.
                    val ts = payload.optLong("ts", System.currentTimeMillis())
                    val serverTs = payload.optLong("serverTs", 0L)
                    val replyToId = payload.optString("replyToId", "").takeIf { it.isNotBlank() }
                    val replyPreviewText = payload.optString("replyPreviewText", "").takeIf { it.isNotBlank() }
                    val attachment = ChatRelay.parseAttachmentJson(payload.optJSONObject("attachment"))
                    val selfEcho = ChatRelay.isPayloadSelfEcho(ctx, payload)
                    // A frame needs an id, a resolved peer, and either text or an attachment; for
                    // example, an empty text with no attachment is dropped.
                    if (id.isBlank() || storePeerUserId.isBlank()) return
                    if (text.isBlank() && attachment == null) return
                    // Frames that isPayloadSelfEcho flags are stored through
                    // acceptOutgoingMirrorInternal, and no delivery receipt or history request is
                    // sent for them.
                    if (selfEcho) {
                        if (ChatRelay.acceptOutgoingMirrorInternal(
                                ctx = ctx,
                                id = id,
                                toUserId = storePeerUserId,
                                toName = peerName,
                                text = text,
                                ts = ts,
                                serverTs = serverTs,
                                replyToId = replyToId,
                                replyPreviewText = replyPreviewText,
                                attachment = attachment
                            )
                        ) {
                            ChatRelay.notifyConversationChanged(storePeerUserId)
                        }
                        return
                    }
                    // Incoming messages also need a sender, because the receipt and the history
                    // request below both go to fromUserId.
                    if (fromUserId.isBlank()) return
                    ChatRelay.acceptIncomingInternal(
                        ctx = ctx,
                        id = id,
                        fromUserId = fromUserId,
                        fromName = fromName,
                        text = text,
                        ts = ts,
                        serverTs = serverTs,
                        replyToId = replyToId,
                        replyPreviewText = replyPreviewText,
                        attachment = attachment
                    )
                    // The receipt is sent after the message is handed to acceptIncomingInternal,
                    // with the local clock as deliveredAt.
                    ChatRelay.sendDeliveredNow(
                        toUserId = fromUserId,
                        messageId = id,
                        deliveredAt = System.currentTimeMillis(),
                    )
                    // Peer history is requested on each incoming message until ChatStore reports
                    // that conversation as hydrated.
                    if (!ChatStore.isHistoryHydrated(ctx, fromUserId)) {
                        ChatRelay.requestPeerHistory(ctx, fromUserId)
                    }
                }

                "chat.delivered" -> {
                    val peerUserId = ChatRelay.resolvePayloadPeerUserId(ctx, payload)
                    val messageId = payload.optString("messageId", "")
                    // The timestamp falls back from deliveredAt to serverTs, and then to the local
                    // clock.
                    val deliveredAt = payload.optLong("deliveredAt", payload.optLong("serverTs", System.currentTimeMillis()))
                    val selfEcho = ChatRelay.isPayloadSelfEcho(ctx, payload)
                    if (peerUserId.isBlank() || messageId.isBlank()) return
                    // syncToRelay is off for self-echoed frames and on for all others.
                    val updated = ChatStore.markMessageDelivered(
                        ctx = ctx,
                        peerUserId = peerUserId,
                        messageId = messageId,
                        deliveredAt = deliveredAt,
                        syncToRelay = !selfEcho
                    )
                    // Listeners are told only when the store returned an updated item.
                    if (updated != null) {
                        ChatRelay.notifyConversationChanged(peerUserId)
                    }
                }

                "chat.read" -> {
                    val peerUserId = ChatRelay.resolvePayloadPeerUserId(ctx, payload)
                    // A missing array is treated as empty and ends handling at the check below.
                    val messageIds = payload.optJSONArray("messageIds") ?: JSONArray()
                    val readAt = payload.optLong("readAt", payload.optLong("serverTs", System.currentTimeMillis()))
                    val selfEcho = ChatRelay.isPayloadSelfEcho(ctx, payload)
                    if (peerUserId.isBlank() || messageIds.length() <= 0) return
                    // Blank entries are dropped, so ["a", "", "b"] becomes [a, b]; if none remain,
                    // nothing is marked.
                    val ids = ArrayList<String>(messageIds.length())
                    for (i in 0 until messageIds.length()) {
                        val id = messageIds.optString(i, "")
                        if (id.isNotBlank()) ids.add(id)
                    }
                    if (ids.isEmpty()) return
                    val changed = ChatStore.markMessagesRead(
                        ctx = ctx,
                        peerUserId = peerUserId,
                        messageIds = ids,
                        readAt = readAt,
                        syncToRelay = !selfEcho
                    )
                    if (changed.isNotEmpty()) {
                        // Only a self-echoed read clears UnreadIndex for the peer; reads from
                        // others only mark the messages and notify.
                        if (selfEcho) {
                            UnreadIndex.clearForPeer(ctx, peerUserId)
                        }
                        ChatRelay.notifyConversationChanged(peerUserId)
                    }
                }

                "chat.edit" -> {
                    val peerUserId = ChatRelay.resolvePayloadPeerUserId(ctx, payload)
                    val fromName = payload.optString("fromName", "").takeIf { it.isNotBlank() }
                    val peerName = payload.optString("peerName", "").takeIf { it.isNotBlank() }
                    val messageId = payload.optString("messageId", "")
                    val text = payload.optString("text", "")
                    val editedAt = payload.optLong("editedAt", payload.optLong("serverTs", System.currentTimeMillis()))
                    val selfEcho = ChatRelay.isPayloadSelfEcho(ctx, payload)
                    if (peerUserId.isBlank() || messageId.isBlank() || text.isBlank()) return
                    // The edit is written as a full upsert. Fields the frame does not carry
                    // (reply, delivery and read times) are copied from the stored message when one
                    // exists. The text is trimmed and then cut to MAX_TEXT_LEN characters.
                    val existing = ChatStore.getMessage(ctx, peerUserId, messageId)
                    // Keeping the stored ts leaves the message at its original time; with no
                    // stored copy, editedAt becomes the ts, so an editedAt of 5000 gives ts 5000.
                    val effectiveTs = existing?.ts ?: editedAt
                    // peerName wins over fromName when both are present.
                    val effectiveName = peerName ?: fromName
                    val upserted = ChatStore.upsert(
                        ctx,
                        ChatItem(
                            id = messageId,
                            peerUserId = peerUserId,
                            peerName = effectiveName,
                            self = selfEcho,
                            text = text.trim().take(ChatRelay.MAX_TEXT_LEN),
                            ts = effectiveTs,
                            replyToId = existing?.replyToId,
                            replyPreviewText = existing?.replyPreviewText,
                            deleted = false,
                            edited = true,
                            editedAt = editedAt,
                            deliveredAt = existing?.deliveredAt ?: 0L,
                            readAt = existing?.readAt ?: 0L
                        )
                    )
                    if (upserted) {
                        ChatRelay.notifyConversationChanged(peerUserId)
                    }
                }

                "chat.delete" -> {
                    val peerUserId = ChatRelay.resolvePayloadPeerUserId(ctx, payload)
                    val messageId = payload.optString("messageId", "")
                    // Unlike the other cases, when both changedAt and serverTs are missing the
                    // value is 0, not the local clock.
                    val changedAt = payload.optLong("changedAt", payload.optLong("serverTs", 0L))
                    val selfEcho = ChatRelay.isPayloadSelfEcho(ctx, payload)
                    if (peerUserId.isBlank() || messageId.isBlank()) return
                    val item = ChatStore.markMessageDeleted(
                        ctx = ctx,
                        peerUserId = peerUserId,
                        messageId = messageId,
                        syncToRelay = !selfEcho,
                        changedAt = changedAt,
                    )
                    // For image attachments, the url of the returned item is evicted from
                    // RemoteImageLoader.
                    item?.attachment?.takeIf { it.isImage }?.let { RemoteImageLoader.evict(it.url) }
                    if (item != null) {
                        ChatRelay.notifyConversationChanged(peerUserId)
                    }
                }

                "chat.history.request" -> {
                    val fromUserId = payload.optString("fromUserId", "")
                    val requestId = payload.optString("requestId", "")
                    // A request needs a sender and a requestId; limit defaults to 300 and is
                    // passed on unchanged.
                    val limit = payload.optInt("limit", 300)
                    if (fromUserId.isBlank() || requestId.isBlank()) return
                    ChatRelay.sendHistorySnapshot(fromUserId, requestId, limit)
                }

                "chat.history.snapshot" -> {
                    ChatRelay.handleHistorySnapshot(ctx, payload)
                }

                "chat.history.digest.request" -> {
                    ChatRelay.handleHistoryDigestRequest(ctx, payload)
                }

                "chat.history.digest.response" -> {
                    ChatRelay.handleHistoryDigestResponse(ctx, payload)
                }

                "pong" -> {
                    // After onOpen seeds it, this is the only place that updates lastPongAt.
                    ChatRelay.lastPongAt = System.currentTimeMillis()
                }

                // The relay no longer knows this endpoint: register again
                // instead of only logging.
                "chat.send.error" -> {
                    val message = payload.optString("message", "")
                    // The match is on this exact message string. The flag is cleared before
                    // sending, so it is set again only by the next endpoint.registered frame. Any
                    // other error is just logged.
                    if (message == "endpoint not registered") {
                        ChatRelay.endpointRegistered = false
                        ChatRelay.sendEndpointRegister()
                        return
                    }
                    Log.w("ChatRelay", "chat.send.error: $message")
                }
            }
        } catch (error: Throwable) {
            Log.e("ChatRelay", "ws parse failed", error)
        }
    }

    /**
     * Clears the same four connection flags as onFailure; a reconnect is scheduled only while
     * ChatRelay.closed is false.
     */
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        ChatRelay.connecting = false
        ChatRelay.opened = false
        ChatRelay.endpointRegistered = false
        ChatRelay.registeredUserId = null
        if (!ChatRelay.closed) {
            ChatRelay.scheduleReconnect()
        }
    }

    /**
     * Same reset and reconnect rule as onClosed, plus the error is logged; OkHttp passes a null
     * response when no HTTP response was received.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        ChatRelay.connecting = false
        ChatRelay.opened = false
        ChatRelay.endpointRegistered = false
        ChatRelay.registeredUserId = null
        Log.e("ChatRelay", "ws failed", t)
        if (!ChatRelay.closed) {
            ChatRelay.scheduleReconnect()
        }
    }
}
