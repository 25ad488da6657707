/* Stand-in for the WebRTC engine (see README): compiled against the real org.webrtc, run on this plain Java copy. */
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, RECV_ONLY }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
    }

    final MediaStreamTrack.MediaType type;
    final RtpTransceiverDirection direction;
    private final RtpReceiver receiver;

    RtpTransceiver(MediaStreamTrack.MediaType type, RtpTransceiverInit init) {
        this.type = type;
        this.direction = init.direction;
        receiver = new RtpReceiver(type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack() : new VideoTrack());
    }

    public RtpReceiver getReceiver() { return receiver; }
}
