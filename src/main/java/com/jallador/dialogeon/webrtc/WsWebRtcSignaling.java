/*
 * Carries call signaling over one WebSocket to the gateway. Local SDP, ICE candidates and call
 * state go out as JSON envelopes of the form {type, payload}, and incoming envelopes for this call
 * are parsed and handed to the Events callbacks. start posts a connect onto the main looper; when
 * the socket opens, this device registers as an endpoint and messages queued while disconnected
 * are flushed. On close or failure it reconnects with a capped backoff unless stop has set closed.
 * The volatile flags, the pending queue and the socket field are shared between callers, the
 * main-thread connect and the OkHttp listener callbacks.
 */
package com.jallador.dialogeon.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jallador.dialogeon.BackendConfig;
import com.jallador.dialogeon.UserIdentity;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Gateway-backed client transport for signaling.
 *
 * Connects to the gateway WebSocket endpoint configured via BackendConfig
 * and forwards webrtc.* / call.* messages.
 */
public final class WsWebRtcSignaling {

    private static final String TAG = "SIG_WS";

    /**
     * These callbacks are called directly from onMessage, so they run on the thread that delivers
     * the WebSocket message, not on the main looper.
     */
    public interface Events {
        void onRemoteAnswer(SessionDescription answer);
        void onRemoteIce(IceCandidate candidate);
        void onRemoteState(String state);
        void onRemoteOffer(SessionDescription offer);
    }

    private final Context appContext;
    private final String callId;
    private final Events events;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds serialized envelopes that could not be sent yet. A concurrent queue is used because
     * send may enqueue from any caller thread while the listener drains it in onOpen.
     */
    private final Queue<String> pendingMessages = new ConcurrentLinkedQueue<>();

    private volatile boolean closed;
    private volatile boolean opened;
    /**
     * Set from the start of a connect attempt until open, close or failure, so connectNow cannot
     * start a second socket while one is pending.
     */
    private volatile boolean connecting;

    private WebSocket webSocket;
    /**
     * Drives the backoff in scheduleReconnect and is reset to 0 whenever a socket opens.
     */
    private int reconnectAttempt;

    /**
     * Using a single shared Runnable lets scheduleConnect cancel any earlier pending connect
     * before posting a new one.
     */
    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connectNow();
        }
    };

    public WsWebRtcSignaling(Context context, String callId, boolean isInitiator, Events events) {
        this.appContext = context.getApplicationContext();
        this.callId = callId;
        this.events = events;
    }

    public void start() {
        // Clears the flag that stop sets, then posts an immediate connect.
        closed = false;
        scheduleConnect(0);
    }

    public void stop() {
        closed = true;
        opened = false;
        connecting = false;
        // Cancels any pending connect or reconnect so nothing reopens the socket. closed is set
        // first, so a close callback arriving now will not reschedule.
        mainHandler.removeCallbacksAndMessages(null);
        pendingMessages.clear();

        try {
            // Code 1000 is the normal-closure status; the resulting onClosed sees closed and does
            // not reconnect.
            if (webSocket != null) webSocket.close(1000, "client stop");
        } catch (Throwable ignored) {
        }

        try {
            client.dispatcher().executorService().shutdown();
        } catch (Throwable ignored) {
        }
    }

    public void writeLocalSdp(SessionDescription sdp) {
        // Any SDP type other than OFFER is sent as webrtc.answer.
        String type = (sdp.type == SessionDescription.Type.OFFER) ? "webrtc.offer" : "webrtc.answer";

        try {
            JSONObject payload = new JSONObject();
            payload.put("callId", callId);
            payload.put("sdp", sdp.description);
            send(type, payload);
        } catch (Throwable t) {
            Log.e(TAG, "writeLocalSdp failed", t);
        }
    }

    public void writeLocalIce(IceCandidate candidate) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("callId", callId);
            payload.put("sdpMid", candidate.sdpMid);
            payload.put("sdpMLineIndex", candidate.sdpMLineIndex);
            payload.put("candidate", candidate.sdp);
            // The field names match those read back in onMessage, where a candidate is accepted
            // only when all three are present.
            send("webrtc.ice", payload);
        } catch (Throwable t) {
            Log.e(TAG, "writeLocalIce failed", t);
        }
    }

    public void setState(String state) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("callId", callId);
            payload.put("state", state);
            send("call.state", payload);
        } catch (Throwable t) {
            Log.e(TAG, "setState failed state=" + state, t);
        }
    }

    public void endCall() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("callId", callId);
            send("call.end", payload);
        } catch (Throwable t) {
            Log.e(TAG, "endCall failed", t);
        }
    }

    private void connectNow() {
        // A stopped instance, or one whose attempt is still in flight, returns here without
        // opening another socket.
        if (closed || connecting) return;
        connecting = true;

        Request request = new Request.Builder()
                .url(BackendConfig.getWsUrl(appContext))
                .build();

        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // onOpen can run before newWebSocket has returned, so the field is set here too.
                WsWebRtcSignaling.this.webSocket = webSocket;
                connecting = false;
                opened = true;
                reconnectAttempt = 0;
                // Registration goes out before the flush. When the server user id is already
                // known, the gateway sees endpoint.register ahead of any queued call messages.
                sendEndpointRegister();
                flushPendingMessages();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    // Malformed JSON throws here and is only logged by the catch below, so one bad
                    // frame does not affect the socket.
                    JSONObject root = new JSONObject(text);
                    String type = root.optString("type", "");
                    JSONObject payload = root.optJSONObject("payload");
                    // Accepts both nested {type, payload:{...}} envelopes and flat {type, ...}
                    // ones.
                    if (payload == null) payload = root;

                    // Messages without a call id are accepted; others must match this call.
                    String msgCallId = payload.optString("callId", payload.optString("id", ""));
                    // The call id is looked up in "callId" first, then in "id". For example, a
                    // payload {"id":"abc"} in call "xyz" is dropped, while a payload with neither
                    // key yields "" and is processed.
                    if (!msgCallId.isEmpty() && !callId.equals(msgCallId)) return;

                    switch (type) {
                        case "webrtc.offer": {
                            String sdp = payload.optString("sdp", "");
                            if (!sdp.isEmpty()) {
                                events.onRemoteOffer(new SessionDescription(SessionDescription.Type.OFFER, sdp));
                            }
                            break;
                        }
                        case "webrtc.answer": {
                            String sdp = payload.optString("sdp", "");
                            if (!sdp.isEmpty()) {
                                events.onRemoteAnswer(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                            }
                            break;
                        }
                        case "webrtc.ice": {
                            String sdpMid = payload.optString("sdpMid", "");
                            // The default of -1 marks a missing index. A candidate is built only
                            // when mid, an index of 0 or more, and candidate text are all present.
                            int sdpMLineIndex = payload.optInt("sdpMLineIndex", -1);
                            String candidateSdp = payload.optString("candidate", "");
                            if (!sdpMid.isEmpty() && sdpMLineIndex >= 0 && !candidateSdp.isEmpty()) {
                                events.onRemoteIce(new IceCandidate(sdpMid, sdpMLineIndex, candidateSdp));
                            }
                            break;
                        }
                        case "call.accepted": {
                            // No action for accepted.
                            break;
                        }
                        case "call.state": {
                            String state = payload.optString("state", "");
                            if (!state.isEmpty()) events.onRemoteState(state);
                            break;
                        }
                        // call.ended and call.hung_up both report "ended", while rejected,
                        // declined and cancelled pass their own names.
                        case "call.ended": {
                            events.onRemoteState("ended");
                            break;
                        }
                        case "call.hung_up": {
                            events.onRemoteState("ended");
                            break;
                        }
                        case "call.rejected": {
                            events.onRemoteState("rejected");
                            break;
                        }
                        case "call.declined": {
                            events.onRemoteState("declined");
                            break;
                        }
                        case "call.cancelled": {
                            events.onRemoteState("cancelled");
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "ws parse failed", t);
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                connecting = false;
                opened = false;
                Log.d(TAG, "ws closed code=" + code + " reason=" + reason);
                // Reconnects only if stop has not been called; stop sets closed before closing the
                // socket.
                if (!closed) scheduleReconnect();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                connecting = false;
                opened = false;
                if (!closed) {
                    Log.e(TAG, "ws failed", t);
                    scheduleReconnect();
                }
            }
        });
    }

    private void scheduleReconnect() {
        // The post-increment uses the current attempt before advancing it. Attempts 0, 1 and 2
        // wait 1000, 2000 and 4000 ms. From attempt 3 on, the shift stays at 3, giving 8000 ms,
        // which is capped to 6000.
        long delay = Math.min(6_000, (1_000L * (1L << Math.min(reconnectAttempt++, 3))));
        scheduleConnect(delay);
    }

    private void scheduleConnect(long delayMs) {
        // Removing first keeps at most one pending connect on the handler.
        mainHandler.removeCallbacks(connectRunnable);
        mainHandler.postDelayed(connectRunnable, delayMs);
    }

    private void sendEndpointRegister() {
        if (UserIdentity.hasServerUserId(appContext)) {
            sendEndpointRegisterNow();
            return;
        }

        // Without a server user id, registration waits for bootstrap; the callback returns
        // Unit.INSTANCE because it implements a Kotlin function type. Because this completes
        // later, the register can reach send after the flush in onOpen, and send queues it if the
        // socket has closed by then.
        UserIdentity.ensureBootstrapped(appContext, ok -> {
            if (!ok) {
                Log.e(TAG, "sendEndpointRegister skipped: bootstrap failed");
                return Unit.INSTANCE;
            }

            if (!UserIdentity.hasServerUserId(appContext)) {
                Log.e(TAG, "sendEndpointRegister skipped: server userId still not ready");
                return Unit.INSTANCE;
            }

            sendEndpointRegisterNow();
            return Unit.INSTANCE;
        });
    }

    private void sendEndpointRegisterNow() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("userId", UserIdentity.getUserId(appContext));
            payload.put("endpointType", "android");
            payload.put("deviceId", UserIdentity.getOrCreateClientId(appContext));
            payload.put("label", BackendConfig.getEndpointLabel());
            payload.put("canReceiveCalls", true);
            send("endpoint.register", payload);
        } catch (Throwable t) {
            Log.e(TAG, "sendEndpointRegister failed", t);
        }
    }

    private void send(String type, JSONObject payload) {
        try {
            JSONObject root = new JSONObject();
            root.put("type", type);
            root.put("payload", payload);

            String raw = root.toString();
            WebSocket ws = webSocket;
            // Before onOpen, or after close or failure has cleared opened, messages are queued
            // rather than sent and go out at the next flushPendingMessages.
            if (ws == null || !opened) {
                pendingMessages.add(raw);
                Log.d(TAG, "queue ws message type=" + type + " opened=" + opened + " pending=" + pendingMessages.size());
                return;
            }

            boolean ok = ws.send(raw);
            // OkHttp's send returns false when the socket is closing or its outgoing buffer is
            // full; the envelope is kept for the next flush.
            if (!ok) {
                pendingMessages.add(raw);
                Log.w(TAG, "ws send returned false, re-queued type=" + type + " pending=" + pendingMessages.size());
            }
        } catch (Throwable t) {
            Log.e(TAG, "ws send failed type=" + type, t);
        }
    }

    private void flushPendingMessages() {
        try {
            WebSocket ws = webSocket;
            if (ws == null || !opened) return;

            String msg;
            // Drains in FIFO order. On the first refused send, the message is put back at the tail
            // and draining stops, so that message will follow any still queued.
            while ((msg = pendingMessages.poll()) != null) {
                boolean ok = ws.send(msg);
                Log.d(TAG, "flush ws pending ok=" + ok + " remaining=" + pendingMessages.size());
                if (!ok) {
                    pendingMessages.add(msg);
                    break;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "flushPendingMessages failed", t);
        }
    }
}
