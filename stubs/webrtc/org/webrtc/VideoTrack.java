// Stand-in for the native WebRTC engine (org.webrtc cannot load its native library on a JVM).
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id, "video"); }

    public void addSink(VideoSink sink) {}

    public void removeSink(VideoSink sink) {}
}
