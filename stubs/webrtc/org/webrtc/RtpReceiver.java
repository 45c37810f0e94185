// Stand-in for the native WebRTC engine (org.webrtc cannot load its native library on a JVM).
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
