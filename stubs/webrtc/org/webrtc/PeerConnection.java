// Stand-in for the native WebRTC engine (org.webrtc cannot load its native library on a JVM).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers synchronously on the calling thread. Offers and answers name the local tracks, the
 * remote description's tracks come back through onTrack, and the connection reports CONNECTED
 * once both descriptions are set.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum SignalingState {}
    public enum IceGatheringState {}
    public enum IceConnectionState { CONNECTED }
    public enum PeerConnectionState { CONNECTED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onConnectionChange(PeerConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onTrack(RtpTransceiver transceiver);
    }

    public static class IceServer {
        /**
         * The builder ignores the URI, username and password, so the resulting IceServer carries
         * no settings, unlike org.webrtc's builder.
         */
        public static Builder builder(String uri) { return new Builder(); }

        public static class Builder {
            public Builder setUsername(String username) { return this; }
            public Builder setPassword(String password) { return this; }
            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private boolean localSet;
    private boolean remoteSet;
    private boolean connected;

    PeerConnection(Observer observer) { this.observer = observer; }

    /**
     * This stub only records the track and returns null, unlike org.webrtc, which returns an
     * RtpSender for the added track.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        return null;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(describeLocal(SessionDescription.Type.OFFER));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(describeLocal(SessionDescription.Type.ANSWER));
    }

    private SessionDescription describeLocal(SessionDescription.Type type) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStreamTrack t : localTracks) {
            sdp.append("m=").append(t.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:- ").append(t.id()).append("\r\n");
        }
        return new SessionDescription(type, sdp.toString());
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localSet = true;
        sdpObserver.onSetSuccess();
        // This stub reports one fixed loopback candidate at once on the calling thread, while
        // org.webrtc gathers candidates asynchronously.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String kind = "";
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:")) {
                String id = line.substring(line.lastIndexOf(' ') + 1);
                MediaStreamTrack track = "video".equals(kind) ? new VideoTrack(id) : new AudioTrack(id);
                observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
            }
        }
        remoteSet = true;
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    private void connectIfReady() {
        if (!localSet || !remoteSet || connected) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /**
     * The candidate is ignored and true is always returned.
     */
    public boolean addIceCandidate(IceCandidate candidate) { return true; }

    public void close() {}

    public void dispose() {}
}
