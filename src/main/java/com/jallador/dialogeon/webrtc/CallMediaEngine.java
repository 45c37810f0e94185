/*
 * Runs one WebRTC peer connection for a call with local audio and optional front or back camera
 * video. start() builds the factory, EGL context, ICE server list and peer connection, then adds
 * the local tracks. Signaling happens outside this class: local SDP and ICE candidates leave
 * through the Events callbacks, and remote SDP and ICE come in through setRemoteSdp and
 * addRemoteIce. Remote candidates wait in a queue until the remote description has been applied.
 * Remote tracks reported by the peer connection observer set ready flags and are announced through
 * Events and CallSession. stop() releases every native object and resets all flags and queues.
 */
package com.jallador.dialogeon.webrtc;

import android.content.Context;
import android.util.Log;

import com.jallador.dialogeon.CallSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class CallMediaEngine {

    /**
     * Tag used by every log line in this class.
     */
    private static final String TAG = "WEBRTC";

    // ✅ TURN server (UDP + TCP)
    private static final String TURN_HOST = "203.0.113.10";
    /**
     * Both TURN entries built in start() use this host and port and differ only in the transport
     * query parameter.
     */
    private static final int TURN_PORT = 3478;
    private static final String TURN_USERNAME = "user";
    private static final String TURN_PASSWORD = "TURN_PASSWORD_PLACEHOLDER";

    private final Context appCtx;
    /**
     * Called from start() and also from inside the peer connection and SDP observer callbacks, so
     * it can run on the library's own threads.
     */
    private final Events events;

    /**
     * Created in start() and set to null in stop(); the public methods check pc for null, so they
     * do nothing before start() or after stop().
     */
    private PeerConnectionFactory factory;
    private PeerConnection pc;

    private AudioDeviceModule adm;
    /**
     * Shared EGL context: the codec factories, the capture texture helper and getEglContext() all
     * use it, so it is released last in stop().
     */
    private EglBase eglBase;

    // Local audio
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;

    // ✅ Local video
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;

    private CameraVideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Set from start()'s argument and cleared when no camera capturer exists or video start fails;
     * createOffer and createAnswer read it to decide whether to request incoming video.
     */
    private boolean videoEnabled = false;

    // Remote ICE candidates queued until the remote SDP is set
    private final List<IceCandidate> pendingRemoteIce = new ArrayList<>();
    /**
     * Becomes true only in the setRemoteDescription success callback and is reset in stop();
     * addRemoteIce reads it to choose between queueing a candidate and applying it.
     */
    private boolean remoteSdpSet = false;

    // ✅ Track offer creation to avoid duplicate createOffer calls
    private boolean localOfferCreated = false;

    // ✅ Track whether we actually received remote media
    private boolean remoteAudioReady = false;
    /**
     * Both ready flags are only set by handleRemoteTrack and are only cleared by stop().
     */
    private boolean remoteVideoReady = false;

    // ✅ Remote video track (set when incoming)
    private VideoTrack remoteVideoTrack;

    public interface Events {
        void onLocalSdp(SessionDescription sdp);
        void onLocalIce(IceCandidate candidate);
        void onConnectionState(PeerConnection.PeerConnectionState state);
        void onError(String step, Throwable err);

        /**
         * Receives both flags as they currently stand, e.g. audio arriving first gives (true,
         * false) and later video gives (true, true).
         */
        void onRemoteMediaState(boolean audioReady, boolean videoReady);
    }

    public CallMediaEngine(Context context, Events events) {
        // Only the application context is kept, so the engine does not hold an Activity for as
        // long as it lives.
        this.appCtx = context.getApplicationContext();
        this.events = events;
    }

    /**
     * Steps run in dependency order: global initialize, audio module, EGL, codec factories,
     * factory, peer connection, then tracks. Any throw is reported once as "WebRTC init error",
     * and objects already built stay in fields for stop() to release. isCaller is only logged
     * here; the caller decides who creates the offer.
     */
    public void start(boolean isCaller, boolean enableVideo) {
        try {
            videoEnabled = enableVideo;

            PeerConnectionFactory.InitializationOptions initOpts =
                    PeerConnectionFactory.InitializationOptions.builder(appCtx)
                            .createInitializationOptions();
            // Global library initialization must run before any PeerConnectionFactory is built.
            PeerConnectionFactory.initialize(initOpts);

            // Audio device module (basic)
            adm = JavaAudioDeviceModule.builder(appCtx).createAudioDeviceModule();

            // EGL (shared by video codecs and capture)
            eglBase = EglBase.create();

            // The encoder factory built next passes true for both its flags, which in this library
            // turn on the Intel VP8 encoder and H.264 High Profile. Both codec factories take the
            // EGL context so hardware codecs can work on GPU textures.
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

            // ✅ factory setup (adm + video codecs)
            DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                    eglBase.getEglBaseContext(), true, true);
            DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(
                    eglBase.getEglBaseContext());

            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();

            // ICE servers
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            // The STUN entry finds this device's public address. The two TURN entries relay media
            // when a direct path fails, with the TCP entry covering networks that block UDP.
            iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
            iceServers.add(PeerConnection.IceServer.builder("turn:" + TURN_HOST + ":" + TURN_PORT + "?transport=udp")
                    .setUsername(TURN_USERNAME)
                    .setPassword(TURN_PASSWORD)
                    .createIceServer());
            iceServers.add(PeerConnection.IceServer.builder("turn:" + TURN_HOST + ":" + TURN_PORT + "?transport=tcp")
                    .setUsername(TURN_USERNAME)
                    .setPassword(TURN_PASSWORD)
                    .createIceServer());

            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            // Unified Plan delivers remote media through onTrack with transceivers; the legacy
            // stream callbacks below only log.
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

            pc = factory.createPeerConnection(rtcConfig, new PeerConnection.Observer() {

                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    Log.d(TAG, "Local ICE: sdpMid=" + candidate.sdpMid + " sdpMLineIndex=" + candidate.sdpMLineIndex);
                    // Candidates are forwarded one by one as they are gathered, and the caller
                    // must send each one to the peer.
                    events.onLocalIce(candidate);
                }

                @Override
                public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                    Log.d(TAG, "PC state=" + state);
                    events.onConnectionState(state);
                }

                @Override
                public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                    Log.d(TAG, "Signaling=" + signalingState);
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                    Log.d(TAG, "ICE state=" + iceConnectionState);
                }

                @Override
                public void onIceConnectionReceivingChange(boolean b) {
                    Log.d(TAG, "ICE receiving=" + b);
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                    Log.d(TAG, "ICE gathering=" + iceGatheringState);
                }

                @Override
                public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                    Log.d(TAG, "ICE candidates removed count=" + (iceCandidates == null ? 0 : iceCandidates.length));
                }

                @Override
                public void onAddStream(MediaStream mediaStream) {
                    // legacy API
                    Log.d(TAG, "onAddStream (legacy), audioTracks=" +
                            (mediaStream != null && mediaStream.audioTracks != null ? mediaStream.audioTracks.size() : 0));
                }

                @Override
                public void onRemoveStream(MediaStream mediaStream) {
                    Log.d(TAG, "onRemoveStream (legacy)");
                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {
                    Log.d(TAG, "onDataChannel");
                }

                @Override
                public void onRenegotiationNeeded() {
                    Log.d(TAG, "onRenegotiationNeeded");
                }

                @Override
                public void onTrack(RtpTransceiver transceiver) {
                    try {
                        // A transceiver without a receiver carries no remote track, so it is
                        // skipped.
                        if (transceiver == null || transceiver.getReceiver() == null) return;
                        RtpReceiver receiver = transceiver.getReceiver();
                        // onTrack and onAddTrack both route here. handleRemoteTrack only sets
                        // flags and fields, so a second call for the same track leaves the same
                        // state, although Events is notified again.
                        handleRemoteTrack(receiver);
                    } catch (Throwable t) {
                        Log.e(TAG, "onTrack error", t);
                    }
                }

                @Override
                public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                    // ✅ remote track added
                    try {
                        handleRemoteTrack(receiver);
                    } catch (Throwable t) {
                        Log.e(TAG, "onAddTrack error", t);
                    }
                }
            });

            // createPeerConnection reports failure by returning null, not by throwing, so the
            // check is explicit. The factory, audio module and EGL context stay for stop() to
            // release.
            if (pc == null) {
                events.onError("PeerConnection create failed", null);
                return;
            }

            // Local audio
            MediaConstraints audioConstraints = new MediaConstraints();
            audioSource = factory.createAudioSource(audioConstraints);
            localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
            // The track is enabled and added before any offer or answer exists, so the first SDP
            // already carries an audio section and needs no renegotiation.
            localAudioTrack.setEnabled(true);

            // Add audio track
            pc.addTrack(localAudioTrack, Collections.singletonList("audio"));

            // ✅ Start local video only if requested
            if (videoEnabled) {
                // Video is added after audio, so its media section follows the audio one in the
                // SDP.
                startLocalVideo();
            }

            Log.d(TAG, "WebRTC started. isCaller=" + isCaller + " video=" + videoEnabled);
            // Listeners are told only after the local tracks exist, so getLocalVideoTrack already
            // returns the camera track when video started.
            CallSession.notifyListeners();

        } catch (Throwable e) {
            events.onError("WebRTC init error", e);
        }
    }

    /**
     * Branches on the track's class. Tracks that are neither audio nor video are logged and
     * otherwise ignored.
     */
    private void handleRemoteTrack(RtpReceiver receiver) {
        if (receiver == null || receiver.track() == null) return;

        Log.d(TAG, "remote track kind=" + receiver.track().kind() + " id=" + receiver.track().id());

        if (receiver.track() instanceof AudioTrack) {
            AudioTrack remoteAudio = (AudioTrack) receiver.track();
            remoteAudio.setEnabled(true);
            // The flag goes up as soon as the track object arrives, not when media packets flow.
            remoteAudioReady = true;

            // ✅ notify: remote audio is ready
            events.onRemoteMediaState(true, remoteVideoReady);

            Log.d(TAG, "Remote audio track enabled id=" + remoteAudio.id());
            return;
        }

        if (receiver.track() instanceof VideoTrack) {
            VideoTrack remoteVideo = (VideoTrack) receiver.track();
            remoteVideo.setEnabled(true);
            // Kept so the UI can attach a renderer through getRemoteVideoTrack; CallSession is
            // told only in this branch because only video needs a view.
            remoteVideoTrack = remoteVideo;
            remoteVideoReady = true;

            // ✅ notify: remote video is ready
            events.onRemoteMediaState(remoteAudioReady, true);

            Log.d(TAG, "Remote video track set id=" + remoteVideo.id());
            CallSession.notifyListeners();
        }

    }

    public boolean hasRemoteAudio() {
        return remoteAudioReady;
    }

    public boolean hasRemoteVideo() {
        return remoteVideoReady;
    }

    /**
     * True as soon as either kind of remote track has arrived.
     */
    public boolean hasRemoteMedia() {
        return remoteAudioReady || remoteVideoReady;
    }

    public boolean isRemoteSdpSet() {
        return remoteSdpSet;
    }

    /**
     * Order: local video first, then the peer connection, the audio track and source, the factory,
     * the audio module, and EGL last. Each step is in its own try, so one failure does not skip
     * the releases after it. The flags and queue are then reset, so a later start() begins with no
     * offer and no remote SDP.
     */
    public void stop() {
        // The capture is stopped before anything else, so no frames reach the source or connection
        // while they are being disposed.
        stopLocalVideo();

        try {
            // The peer connection is disposed (which closes it) before the track and source it
            // sends are disposed.
            if (pc != null) pc.dispose();
        } catch (Throwable ignored) {}

        try {
            if (localAudioTrack != null) localAudioTrack.dispose();
        } catch (Throwable ignored) {}

        try {
            if (audioSource != null) audioSource.dispose();
        } catch (Throwable ignored) {}

        try {
            if (factory != null) factory.dispose();
        } catch (Throwable ignored) {}

        try {
            if (adm != null) adm.release();
        } catch (Throwable ignored) {}

        try {
            if (eglBase != null) eglBase.release();
        } catch (Throwable ignored) {}

        pc = null;
        localAudioTrack = null;
        audioSource = null;
        factory = null;
        adm = null;
        eglBase = null;

        remoteSdpSet = false;
        localOfferCreated = false;
        remoteAudioReady = false;
        remoteVideoReady = false;
        // Queued candidates belong to this call only and are dropped rather than applied to a
        // later connection.
        pendingRemoteIce.clear();
        videoEnabled = false;
        remoteVideoTrack = null;
        localVideoTrack = null;

        Log.d(TAG, "WebRTC stopped");
        CallSession.notifyListeners();
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Returns null before start() and after stop(). Renderers should be initialized with this same
     * context so they can draw the codec and capture textures.
     */
    public EglBase.Context getEglContext() {
        return eglBase != null ? eglBase.getEglBaseContext() : null;
    }

    public VideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }

    public VideoTrack getRemoteVideoTrack() {
        return remoteVideoTrack;
    }

    /** Switch between front/back camera (if camera started) */
    public void switchCamera() {
        // Does nothing when video never started. The null handler means the result of the switch
        // is not reported.
        try {
            if (videoCapturer != null) {
                videoCapturer.switchCamera(null);
            }
        } catch (Throwable e) {
            Log.e(TAG, "switchCamera failed", e);
        }
    }

    // -----------------------------
    // Local video helpers
    // -----------------------------
    private void startLocalVideo() {
        // Needs factory, pc and eglBase from start() and returns silently if any is missing. Any
        // failure leaves the call audio-only.
        try {
            if (factory == null || pc == null || eglBase == null) return;

            videoCapturer = createCameraCapturer();
            if (videoCapturer == null) {
                Log.w(TAG, "No camera capturer available; video disabled");
                videoEnabled = false;
                return;
            }

            // The helper owns its own thread, named CaptureThread, where camera frames arrive as
            // textures in the shared EGL context.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());

            // false marks the source as camera, not screencast.
            videoSource = factory.createVideoSource(false);
            // initialize must come before startCapture. The capturer observer is how frames reach
            // videoSource.
            videoCapturer.initialize(surfaceTextureHelper, appCtx, videoSource.getCapturerObserver());

            // start capture (640x360 @ 30fps)
            videoCapturer.startCapture(640, 360, 30);

            // The track wraps the source that the capturer now feeds and is added to pc with the
            // stream id "video".
            localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            localVideoTrack.setEnabled(true);

            // add to PC
            pc.addTrack(localVideoTrack, Collections.singletonList("video"));
            Log.d(TAG, "Local video started");
            CallSession.notifyListeners();

        } catch (Throwable e) {
            Log.e(TAG, "startLocalVideo failed", e);
            // Clearing the flag keeps later offers and answers from requesting incoming video for
            // this call.
            videoEnabled = false;
            // Releases whatever part of the capture chain was built before the failure.
            stopLocalVideo();
        }
    }

    /**
     * Every field is null-checked, so this can run when video never started. The capturer is
     * stopped and disposed before the helper whose thread it uses, and the track before its
     * source. Any exception is ignored.
     */
    private void stopLocalVideo() {
        try {
            if (videoCapturer != null) videoCapturer.stopCapture();
        } catch (Throwable ignored) {}

        try {
            if (videoCapturer != null) videoCapturer.dispose();
        } catch (Throwable ignored) {}

        try {
            if (surfaceTextureHelper != null) surfaceTextureHelper.dispose();
        } catch (Throwable ignored) {}

        try {
            if (localVideoTrack != null) localVideoTrack.dispose();
        } catch (Throwable ignored) {}

        try {
            if (videoSource != null) videoSource.dispose();
        } catch (Throwable ignored) {}

        videoCapturer = null;
        surfaceTextureHelper = null;
        localVideoTrack = null;
        videoSource = null;
    }

    /**
     * Tries front cameras first, then the rest, returning the first capturer the enumerator can
     * create. Returns null when there is no camera or when enumeration throws.
     */
    private CameraVideoCapturer createCameraCapturer() {
        try {
            Camera2Enumerator enumerator = new Camera2Enumerator(appCtx);

            // Prefer front camera
            for (String name : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(name)) {
                    // No event handler is passed, so camera open and close events are not
                    // observed.
                    CameraVideoCapturer c = enumerator.createCapturer(name, null);
                    if (c != null) return c;
                }
            }

            // fallback: back camera
            for (String name : enumerator.getDeviceNames()) {
                if (!enumerator.isFrontFacing(name)) {
                    CameraVideoCapturer c = enumerator.createCapturer(name, null);
                    if (c != null) return c;
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "createCameraCapturer failed", e);
        }
        return null;
    }

    public boolean hasLocalOfferCreated() {
        return localOfferCreated;
    }

    /**
     * Guards against a duplicate offer. The flag is set in createOffer before the asynchronous
     * result, so a second call made while the first offer is still being created is skipped too.
     */
    public void createOfferIfNeeded() {
        if (!localOfferCreated) createOffer();
    }

    // -----------------------------
    // Offer / Answer
    // -----------------------------

    public void createOffer() {
        if (pc == null) return;

        // Asks to receive audio always and video only when videoEnabled, so a call whose camera
        // failed offers audio only.
        MediaConstraints mc = new MediaConstraints();
        // Offer recv audio + video if enabled
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (videoEnabled) {
            mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }

        Log.d(TAG, "createOffer()");
        // Stays true even if creation fails, until stop() resets it.
        localOfferCreated = true;

        pc.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                // The new offer is not sent yet; setLocalSdp publishes it only after it has been
                // applied.
                setLocalSdp(sdp);
            }

            @Override
            public void onSetSuccess() {}

            @Override
            public void onCreateFailure(String s) {
                events.onError("createOffer failed: " + s, null);
            }

            @Override
            public void onSetFailure(String s) {
                events.onError("createOffer set failed: " + s, null);
            }
        }, mc);
    }

    /**
     * The remote offer must already have been applied with setRemoteSdp, or the library reports a
     * create failure through onError. Receive constraints match createOffer's.
     */
    public void createAnswer() {
        if (pc == null) return;

        MediaConstraints mc = new MediaConstraints();
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (videoEnabled) {
            mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }

        Log.d(TAG, "createAnswer()");
        pc.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                setLocalSdp(sdp);
            }

            @Override
            public void onSetSuccess() {}

            @Override
            public void onCreateFailure(String s) {
                events.onError("createAnswer failed: " + s, null);
            }

            @Override
            public void onSetFailure(String s) {
                events.onError("createAnswer set failed: " + s, null);
            }
        }, mc);
    }

    /**
     * Publishes the description through onLocalSdp only after setLocalDescription succeeds, so the
     * peer never gets a description this side failed to apply. Local ICE gathering starts once it
     * is applied.
     */
    private void setLocalSdp(SessionDescription sdp) {
        if (pc == null) return;

        Log.d(TAG, "setLocalSdp type=" + sdp.type);

        pc.setLocalDescription(new SdpObserver() {
            @Override
            public void onSetSuccess() {
                events.onLocalSdp(sdp);
            }

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {}

            @Override
            public void onCreateFailure(String s) {}

            @Override
            public void onSetFailure(String s) {
                events.onError("setLocalDescription failed: " + s, null);
            }
        }, sdp);
    }

    /**
     * On success it sets remoteSdpSet and then flushes the queued candidates. When the description
     * is an offer, the caller must call createAnswer after this.
     */
    public void setRemoteSdp(SessionDescription sdp) {
        if (pc == null) return;

        Log.d(TAG, "setRemoteSdp type=" + sdp.type);

        pc.setRemoteDescription(new SdpObserver() {
            @Override
            public void onSetSuccess() {
                // Set before the flush, so candidates that arrive from now on go straight to pc
                // instead of the queue.
                remoteSdpSet = true;
                Log.d(TAG, "remote SDP set OK");
                flushPendingRemoteIce();
            }

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {}

            @Override
            public void onCreateFailure(String s) {}

            @Override
            public void onSetFailure(String s) {
                events.onError("setRemoteDescription failed: " + s, null);
            }
        }, sdp);
    }

    /**
     * Synchronized with flushPendingRemoteIce, so the queue is not changed during a flush.
     * Example: three candidates arrive before the remote SDP and are logged as queued=1, 2 and 3;
     * the flush then applies all three and logs count=3.
     */
    public synchronized void addRemoteIce(IceCandidate candidate) {
        if (pc == null) return;

        // Queue candidates until the remote description is set
        if (!remoteSdpSet) {
            pendingRemoteIce.add(candidate);
            Log.d(TAG, "remote ICE queued (no remote SDP yet), queued=" + pendingRemoteIce.size());
            return;
        }

        // A rejected candidate only yields false, which is logged and not reported through Events.
        boolean ok = pc.addIceCandidate(candidate);
        Log.d(TAG, "addRemoteIce ok=" + ok + " sdpMid=" + candidate.sdpMid + " mLine=" + candidate.sdpMLineIndex);
    }

    private synchronized void flushPendingRemoteIce() {
        if (pc == null) return;

        // The size is taken before the clear, so the log shows how many were applied.
        int count = pendingRemoteIce.size();
        for (IceCandidate c : pendingRemoteIce) {
            pc.addIceCandidate(c);
        }
        // Candidates are applied in arrival order, then the queue is emptied so none is applied
        // twice.
        pendingRemoteIce.clear();

        Log.d(TAG, "flushed pending ICE count=" + count);
    }
}
