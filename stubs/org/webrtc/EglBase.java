/* Stand-in for the WebRTC engine (see README): compiled against the real org.webrtc, run on this plain Java copy. */
package org.webrtc;

public class EglBase {
    public interface Context {}

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return new Context() {}; }

    public void release() {}
}
