// Stand-in for the native WebRTC engine (org.webrtc cannot load its native library on a JVM).
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A plain SurfaceView; it draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

    public void setMirror(boolean mirror) {}

    public void release() {}
}
