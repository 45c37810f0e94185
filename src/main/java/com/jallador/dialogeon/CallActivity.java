package com.jallador.dialogeon;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallador.dialogeon.webrtc.AudioRouting;
import com.jallador.dialogeon.webrtc.CallMediaEngine;
import com.jallador.dialogeon.webrtc.WsWebRtcSignaling;

import java.util.Locale;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Active call screen. It runs the media engine and the gateway signaling for one call, shows the
 * local and remote video, and ends the call on hangup or when the peer ends it.
 */
public class CallActivity extends AppCompatActivity {
    private static final String TAG = "CallUI";

    private String callId;
    private String callerName;
    private String callerUserId;
    private String calleeUserId;
    private boolean isCaller;

    private CallMediaEngine engine;
    private WsWebRtcSignaling signaling;

    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private TextView videoStatusText;
    /** Tracks already attached to the renderers, so each is attached once. */
    private VideoTrack shownLocal;
    private VideoTrack shownRemote;
    /** Set once the call is over, so the end steps run a single time. */
    private boolean ended;

    /** Session callbacks may come from any thread; the views are updated on the main thread. */
    private final CallSession.Listener sessionListener = () -> runOnUiThread(this::updateVideo);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same lockscreen handling as the ringing screens, so an answered call stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_call);

        callId = getIntent().getStringExtra("extra_call_id");
        callerName = getIntent().getStringExtra("extra_caller_name");
        callerUserId = getIntent().getStringExtra("extra_caller_user_id");
        calleeUserId = getIntent().getStringExtra("extra_callee_user_id");
        isCaller = getIntent().getBooleanExtra("extra_is_caller", false);

        // Without a call id there is nothing to connect, so the screen just closes.
        if (callId == null || callId.trim().isEmpty()) {
            ended = true;
            finish();
            return;
        }

        localRenderer = findViewById(R.id.localRenderer);
        remoteRenderer = findViewById(R.id.remoteRenderer);
        videoStatusText = findViewById(R.id.videoStatusText);
        videoStatusText.setText("Connecting...");

        findViewById(R.id.btnSwitchCam).setOnClickListener(v -> engine.switchCamera());
        findViewById(R.id.btnHangup).setOnClickListener(v -> endCall());

        // Created before the engine starts, because the engine's events write to it.
        signaling = new WsWebRtcSignaling(this, callId, isCaller, signalingEvents);
        engine = new CallMediaEngine(this, mediaEvents);
        CallSession.setMedia(engine);
        CallSession.setState("connecting");
        engine.start(isCaller, true);

        // Both renderers share the engine's EGL context, which exists only after start().
        localRenderer.init(engine.getEglContext(), null);
        localRenderer.setMirror(true);
        localRenderer.setZOrderMediaOverlay(true);
        remoteRenderer.init(engine.getEglContext(), null);
        CallSession.addListener(sessionListener);
        updateVideo();

        AudioRouting.start(this, true);
        signaling.start();
        // Only the caller offers; the callee answers the offer it receives.
        if (isCaller) engine.createOfferIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen any other way also ends the call, so the camera and audio are freed.
        endCall();
        super.onDestroy();
    }

    private final CallMediaEngine.Events mediaEvents = new CallMediaEngine.Events() {
        @Override
        public void onLocalSdp(SessionDescription sdp) {
            signaling.writeLocalSdp(sdp);
        }

        @Override
        public void onLocalIce(IceCandidate candidate) {
            signaling.writeLocalIce(candidate);
        }

        @Override
        public void onConnectionState(PeerConnection.PeerConnectionState state) {
            CallSession.setState(state.name().toLowerCase(Locale.ROOT));
        }

        @Override
        public void onError(String step, Throwable err) {
            Log.e(TAG, "media error: " + step, err);
        }

        @Override
        public void onRemoteMediaState(boolean audioReady, boolean videoReady) {
            CallSession.setRemoteMediaState(audioReady, videoReady);
        }
    };

    /** Signaling events arrive on OkHttp's threads; each one is handled on the main thread. */
    private final WsWebRtcSignaling.Events signalingEvents = new WsWebRtcSignaling.Events() {
        @Override
        public void onRemoteOffer(SessionDescription offer) {
            runOnUiThread(() -> {
                if (ended) return;
                engine.setRemoteSdp(offer);
                engine.createAnswer();
            });
        }

        @Override
        public void onRemoteAnswer(SessionDescription answer) {
            runOnUiThread(() -> {
                if (!ended) engine.setRemoteSdp(answer);
            });
        }

        @Override
        public void onRemoteIce(IceCandidate candidate) {
            runOnUiThread(() -> {
                if (!ended) engine.addRemoteIce(candidate);
            });
        }

        @Override
        public void onRemoteState(String state) {
            if ("ended".equals(state) || "declined".equals(state) || "rejected".equals(state) || "cancelled".equals(state)) {
                runOnUiThread(CallActivity.this::endCall);
            }
        }
    };

    /** Attaches each video track once it exists; the status text stays until remote video shows. */
    private void updateVideo() {
        if (ended) return;
        VideoTrack local = engine.getLocalVideoTrack();
        if (local != null && local != shownLocal) {
            local.addSink(localRenderer);
            shownLocal = local;
        }
        VideoTrack remote = engine.getRemoteVideoTrack();
        if (remote != null && remote != shownRemote) {
            remote.addSink(remoteRenderer);
            shownRemote = remote;
        }
        videoStatusText.setVisibility(shownRemote != null ? View.GONE : View.VISIBLE);
    }

    private void endCall() {
        if (ended) return;
        ended = true;
        CallSession.removeListener(sessionListener);
        try {
            CallSignaling.end(callId, callerName, callerUserId, calleeUserId, null);
        } catch (Throwable t) {
            Log.w(TAG, "end signaling failed callId=" + callId, t);
        }
        signaling.endCall();
        signaling.stop();
        // Sinks come off before stop() disposes the tracks.
        if (shownLocal != null) shownLocal.removeSink(localRenderer);
        if (shownRemote != null) shownRemote.removeSink(remoteRenderer);
        engine.stop();
        AudioRouting.stop(this);
        localRenderer.release();
        remoteRenderer.release();
        CallSession.setState("ended");
        CallSession.setMedia(null);
        finish();
    }
}
