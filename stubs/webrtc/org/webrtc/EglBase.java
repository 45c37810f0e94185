// Stand-in for the native WebRTC engine (org.webrtc cannot load its native library on a JVM).
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
