/* Stand-in for the WebRTC engine (see README): compiled against the real org.webrtc, run on this plain Java copy. */
package org.webrtc;

/** A track that only keeps its enabled flag: no media flows. */
public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
