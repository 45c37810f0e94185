// Stand-in for the native WebRTC engine (org.webrtc cannot load its native library on a JVM).
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static class Builder {
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    public static Builder builder(Context context) { return new Builder(); }

    @Override
    public void release() {}
}
