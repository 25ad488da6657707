/* Stand-in for the WebRTC engine (see README): compiled against the real org.webrtc, run on this plain Java copy. */
package org.webrtc;

/** No EGL here: the context is a plain token that the renderer and codecs accept. */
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
