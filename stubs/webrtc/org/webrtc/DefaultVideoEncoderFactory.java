// Stand-in for the native WebRTC engine (org.webrtc cannot load its native library on a JVM).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
