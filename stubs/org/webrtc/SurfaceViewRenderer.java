/* Stand-in for the WebRTC engine (see README): compiled against the real org.webrtc, run on this plain Java copy. */
package org.webrtc;

/** The renderer as a plain view: nothing is drawn. */
public class SurfaceViewRenderer extends android.view.View implements VideoSink {
    public SurfaceViewRenderer(android.content.Context context) { super(context); }

    public void init(EglBase.Context context, RendererCommon.RendererEvents events) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setMirror(boolean mirror) {}

    public void setZOrderMediaOverlay(boolean overlay) {}

    public void release() {}
}
