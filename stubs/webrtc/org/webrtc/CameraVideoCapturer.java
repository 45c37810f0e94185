// Stand-in for the native WebRTC engine (org.webrtc cannot load its native library on a JVM).
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {}

    default void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {}

    default void startCapture(int width, int height, int framerate) {}

    default void stopCapture() throws InterruptedException {}

    default void dispose() {}

    default void switchCamera(CameraSwitchHandler switchEventsHandler) {}
}
