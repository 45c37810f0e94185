// Stand-in for the native WebRTC engine (org.webrtc cannot load its native library on a JVM).
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { return id; }

    public String kind() { return kind; }

    public boolean setEnabled(boolean enable) { return true; }

    public void dispose() {}
}
