/* Stand-in for the WebRTC engine (see README): compiled against the real org.webrtc, run on this plain Java copy. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A peer connection that negotiates but carries no media: its offer is a receive-only SDP with
 * one section per transceiver, ICE gathering completes with a host candidate once the local
 * description is set, and an answer with as many media sections is accepted.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { CONNECTED, FAILED, DISCONNECTED }
    public enum PeerConnectionState { CONNECTED, FAILED, CLOSED }

    public static class IceServer {}

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;

        /**
         * The ICE servers are ignored here.
         */
        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onConnectionChange(PeerConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
        void onTrack(RtpTransceiver transceiver);
    }

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription local;
    private boolean closed;

    PeerConnection(Observer observer) { this.observer = observer; }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(type, init);
        transceivers.add(transceiver);
        return transceiver;
    }

    public void createOffer(SdpObserver callback, MediaConstraints constraints) {
        // Callbacks run at once on the caller's thread, where the real engine answers later on its
        // own signalling thread; the constraints are ignored.
        if (closed || transceivers.isEmpty()) { callback.onCreateFailure("nothing to offer"); return; }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int i = 0; i < transceivers.size(); i++) sdp.append(' ').append(i);
        sdp.append("\r\n");
        for (int i = 0; i < transceivers.size(); i++) {
            RtpTransceiver transceiver = transceivers.get(i);
            boolean audio = transceiver.type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            sdp.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\na=setup:actpass\r\n")
                    .append(transceiver.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY ? "a=recvonly\r\n" : "a=sendrecv\r\n")
                    .append("a=rtcp-mux\r\n").append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        callback.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver callback, SessionDescription description) {
        if (closed) { callback.onSetFailure("closed"); return; }
        local = new SessionDescription(description.type, description.description.replace("a=rtcp-mux\r\n", "a=rtcp-mux\r\na=candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\r\n"));
        callback.onSetSuccess();
        // Gathering completes with no onIceCandidate call, and onSignalingChange never fires,
        // unlike the real engine.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    public SessionDescription getLocalDescription() { return local; }

    public void setRemoteDescription(SdpObserver callback, SessionDescription description) {
        // Only the answer's m= sections are counted; its codecs, fingerprints and candidates go
        // unread and no connection state is ever reported.
        int sections = description.description.split("\r?\nm=", -1).length - 1;
        if (closed || local == null || description.type != SessionDescription.Type.ANSWER || sections != transceivers.size()) {
            callback.onSetFailure("the answer does not match the offer");
            return;
        }
        callback.onSetSuccess();
        for (RtpTransceiver transceiver : transceivers) observer.onTrack(transceiver);
    }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) receivers.add(transceiver.getReceiver());
        return receivers;
    }

    public void close() { closed = true; }

    public void dispose() { closed = true; }
}
