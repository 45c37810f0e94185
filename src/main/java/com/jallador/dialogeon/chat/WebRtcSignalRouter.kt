package com.jallador.dialogeon.chat

import android.content.Context
import android.util.Log
import com.jallador.dialogeon.AppFirebaseMessagingService
import org.json.JSONObject

/**
 * Call frames that arrive on the chat socket. An incoming call and an ended call take the same
 * handling as the matching push (ring; dismiss the ringing UI); the other frames are only logged.
 */
object WebRtcSignalRouter {
    private const val TAG = "WebRtcSignalRouter"

    const val TYPE_CALL_INCOMING = "call.incoming"
    const val TYPE_CALL_OUTGOING = "call.outgoing"
    const val TYPE_CALL_ANSWER = "webrtc.answer"
    const val TYPE_CALL_ICE_CANDIDATE = "webrtc.ice"
    const val TYPE_CALL_END = "call.end"
    const val TYPE_CALL_TRANSFER = "call.transfer"
    const val TYPE_CALL_RING_OK = "call.ring_ok"
    const val TYPE_CALL_RING_ERR = "call.ring_err"

    @JvmStatic
    fun handleServerMessage(ctx: Context, type: String, payload: JSONObject) {
        // The frame's payload carries the push's data keys (callId, callerUserId, calleeUserId, ...).
        val data = payload.keys().asSequence().associateWith { payload.optString(it) }
        when (type) {
            TYPE_CALL_INCOMING -> AppFirebaseMessagingService.forContext(ctx).handleIncomingCall(data)
            TYPE_CALL_END -> AppFirebaseMessagingService.forContext(ctx).handleCallTerminalPush(data, fallbackState = "ended")
            else -> Log.d(TAG, "call frame type=$type callId=${payload.optString("callId")}")
        }
    }
}
