/*
 * Plays a room's live stream as a receive-only WebRTC peer. start looks up the room to choose a
 * variant and then requests read credentials. requestOffer builds the renderer and factory and
 * creates a receive-only offer. postLocal sends the gathered SDP to the credential URL through
 * host.media and applies the returned answer. Every asynchronous callback captures a generation
 * number and quietly returns once stop or a newer start has changed it. stop deletes the
 * server-side resource when a location is known, then releases the peer, renderer, factory and EGL
 * context.
 */
package xyz.peltera.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

public final class NativeLivePlayer {
    /**
     * Receives user-facing status text, which say always delivers on the main looper.
     */
    public interface Listener { void state(String message); }
    private final LinearLayout container;
    private final Listener listener;
    private final NativeHost host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceViewRenderer renderer;
    private PeerConnectionFactory factory;
    private PeerConnection peer;
    private EglBase egl;
    /**
     * resourcePath is the path and query of the credential URL that the offer is posted to.
     * resourceLocation comes from the answer and is what stop deletes. mediaToken authorizes both
     * requests.
     */
    private String resourcePath = "", resourceLocation = "", mediaToken = "";
    private String variant = "source";
    private boolean muted = true;
    /**
     * Each start and stop changes this value. Callbacks compare it with the value they captured
     * and drop their work if it no longer matches.
     */
    private int generation = 0;
    /**
     * This fallback is posted five seconds after the offer is created. It makes postLocal run even
     * if ICE gathering never reports completion.
     */
    private Runnable iceTimeout;
    /**
     * Set when the offer is created and cleared by postLocal, so each offer is sent to the server
     * at most once.
     */
    private SessionDescription pendingLocal;

    public NativeLivePlayer(NativeHost host, LinearLayout container, Listener listener) { this.host = host; this.container = container; this.listener = listener; }
    /**
     * The message is posted even when the caller is already on the main thread, so the listener
     * gets messages after the current call returns, in the order they were sent.
     */
    private void say(String message) { handler.post(() -> { if (listener != null) listener.state(message); }); }

    public void start(String roomId, String preferredVariant) {
        if (roomId == null || roomId.trim().isEmpty()) { say("直播间参数无效"); return; }
        variant = preferredVariant == null || preferredVariant.isEmpty() ? "source" : preferredVariant;
        // The order matters. stop bumps the counter again to invalidate the old session, and then
        // op is restored so this call's callbacks still match. For example, from 3, op becomes 4,
        // stop makes it 5, and it is reset to 4.
        int op = ++generation; stop(); generation = op; say("正在获取直播凭证…");
        host.call("GET", "/live/api/rooms/" + Uri.encode(roomId), null, room -> {
            if (op != generation) return;
            String selected = variant;
            // The preferred variant is kept only if the room's variants list has an entry with
            // that key and online true. For example, a preferred variant listed as offline, or a
            // missing list, falls back to "source". If the room reply or its "room" object is
            // missing, the exception fires before "source" is assigned, so the preferred variant
            // is kept.
            try { JSONArray variants = room.optJSONObject("room").optJSONArray("variants"); selected = "source"; for (int i = 0; variants != null && i < variants.length(); i++) { JSONObject item = variants.optJSONObject(i); if (item != null && variant.equals(item.optString("key")) && item.optBoolean("online", false)) { selected = variant; break; } } } catch (Exception ignored) {}
            variant = selected;
            // The credential request is nested inside the room lookup, so it always uses the
            // variant resolved above.
            host.call("POST", "/live/api/rooms/" + Uri.encode(roomId) + "/credentials", credentialBody(), reply -> {
            if (op != generation) return;
            if (reply != null && reply.optBoolean("ok", false)) {
                mediaToken = reply.optString("token", "");
                String endpoint = reply.optString("url", "");
                // Only the path and query of the returned URL are kept. An empty or unparsable url
                // yields an empty path, and the player then reports an invalid address.
                resourcePath = pathOf(endpoint);
                if (mediaToken.isEmpty() || resourcePath.isEmpty()) { say("直播地址无效"); return; }
                requestOffer(resourcePath, op);
            } else say(reply == null ? "直播凭证获取失败" : reply.optString("message", reply.optString("error", "直播凭证获取失败")));
            });
        });
    }
    /**
     * Produces a body of the form {"action":"read","variant":<current variant>}.
     */
    private JSONObject credentialBody() { JSONObject body = new JSONObject(); try { body.put("action", "read").put("variant", variant); } catch (Exception ignored) {} return body; }
    /**
     * A URL with path /live/abc and query t=1 gives "/live/abc?t=1". A URL without a path, or any
     * parse exception, gives "".
     */
    private static String pathOf(String rawUrl) { try { Uri uri = Uri.parse(rawUrl); String path = uri.getPath(); if (path == null) return ""; return path + (uri.getQuery() == null ? "" : "?" + uri.getQuery()); } catch (Exception ignored) { return ""; } }
    private void initRenderer() {
        // stop nulls the renderer, so each start after a stop creates a fresh EGL context, surface
        // and factory here.
        if (renderer != null) return;
        Context context = host.activity();
        egl = EglBase.create();
        renderer = new SurfaceViewRenderer(context);
        renderer.init(egl.getEglBaseContext(), null);
        renderer.setEnableHardwareScaler(true);
        renderer.setMirror(false);
        renderer.setZOrderMediaOverlay(false);
        renderer.setVisibility(View.VISIBLE);
        // For example, a 1080 px screen at density 3 loses 96 px, leaving 984 px of width and a
        // height of 553 px.
        int width = context.getResources().getDisplayMetrics().widthPixels - NativeDesign.dp(context, 32);
        // Reserve a 16:9 area, at least 180 px high, for the video surface.
        LinearLayout.LayoutParams video = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(180, (int) (width * 9f / 16f)));
        container.addView(renderer, video);
        // The library is initialized before the factory builder runs, and this happens again on
        // every fresh renderer setup.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).setEnableInternalTracer(false).createInitializationOptions());
        factory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .createPeerConnectionFactory();
    }
    private void requestOffer(String path, int op) {
        initRenderer(); say("正在连接直播…");
        // No ICE servers are configured, so no STUN or TURN servers are used and only locally
        // gathered candidates go into the offer.
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peer = factory.createPeerConnection(config, new PeerConnection.Observer() {
            // Candidates are not sent one by one. They reach the server inside the full local SDP
            // that postLocal posts after gathering.
            @Override public void onIceCandidate(IceCandidate candidate) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel channel) {}
            @Override public void onRenegotiationNeeded() {}
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                if (streams == null || streams.length == 0) return;
                for (org.webrtc.VideoTrack track : streams[0].videoTracks) track.addSink(renderer);
                for (org.webrtc.AudioTrack track : streams[0].audioTracks) track.setEnabled(!muted);
            }
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            // Gathering completion is moved to the main thread before the SDP is posted, which
            // keeps postLocal on the same thread as the timeout.
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { if (state == PeerConnection.IceGatheringState.COMPLETE) handler.post(() -> postLocal(op)); }
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED) say("直播连接中断，请刷新"); }
            // The track is attached on the main thread, and only if this session is still current
            // and the renderer still exists.
            @Override public void onTrack(RtpTransceiver transceiver) { handler.post(() -> { if (op != generation || renderer == null) return; MediaStreamTrack track = transceiver.getReceiver().track(); if (track instanceof org.webrtc.VideoTrack) ((org.webrtc.VideoTrack) track).addSink(renderer); if (track instanceof org.webrtc.AudioTrack) ((org.webrtc.AudioTrack) track).setEnabled(!muted); }); }
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) { if (state == PeerConnection.PeerConnectionState.CONNECTED) say("直播已连接"); }
        });
        if (peer == null) { say("播放器初始化失败"); return; }
        // Two receive-only transceivers make the offer ask for audio and video without capturing
        // any local media.
        peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        peer.createOffer(new SdpObserver() {
            // Setting the local description is what starts ICE gathering, whose completion or the
            // timeout later leads to postLocal.
            @Override public void onCreateSuccess(SessionDescription offer) { pendingLocal = offer; if (peer != null) peer.setLocalDescription(new SdpObserver() {
                @Override public void onCreateSuccess(SessionDescription description) {}
                @Override public void onSetSuccess() {}
                @Override public void onCreateFailure(String error) {}
                @Override public void onSetFailure(String error) { say("本地媒体描述失败"); }
            }, offer); }
            @Override public void onSetSuccess() {}
            @Override public void onCreateFailure(String error) { say("无法建立直播请求"); }
            @Override public void onSetFailure(String error) {}
        }, new MediaConstraints());
        // Whichever runs first, this timeout or the gathering callback, posts the SDP. The other
        // then finds pendingLocal null and returns.
        iceTimeout = () -> postLocal(op); handler.postDelayed(iceTimeout, 5000);
    }
    private void postLocal(int op) {
        if (op != generation || pendingLocal == null || peer == null || mediaToken.isEmpty()) return;
        if (iceTimeout != null) { handler.removeCallbacks(iceTimeout); iceTimeout = null; }
        // The SDP is read from the peer's current local description, not from pendingLocal, so it
        // includes the candidates gathered so far. If it is still null, pendingLocal is left set,
        // so a later gathering completion can still post it.
        SessionDescription local = peer.getLocalDescription(); if (local == null) return; String sdp = local.description; pendingLocal = null;
        host.media("POST", resourcePath, mediaToken, "application/sdp", sdp, answer -> {
            if (op != generation || peer == null) return;
            if (answer == null || !answer.optBoolean("ok", false)) { say("直播服务器未接受请求"); return; }
            // The location is saved so that stop can delete the server-side resource. "raw"
            // carries the SDP answer text.
            resourceLocation = answer.optString("location", ""); String remote = answer.optString("raw", ""); if (remote.isEmpty()) { say("直播应答为空"); return; }
            peer.setRemoteDescription(new SdpObserver() { public void onCreateSuccess(SessionDescription description) {} public void onSetSuccess() { if (op == generation) say("直播已连接"); } public void onCreateFailure(String error) {} public void onSetFailure(String error) { if (op == generation) say("直播媒体协商失败"); } }, new SessionDescription(SessionDescription.Type.ANSWER, remote));
        });
    }
    /**
     * Toggles audio on the receivers that exist now. The stored flag is also read by the track
     * callbacks, so audio that arrives later follows it.
     */
    public void setMuted(boolean value) { muted = value; if (peer != null) for (RtpReceiver receiver : peer.getReceivers()) { MediaStreamTrack track = receiver.track(); if (track instanceof org.webrtc.AudioTrack) ((org.webrtc.AudioTrack) track).setEnabled(!muted); } }
    public boolean isMuted() { return muted; }
    /**
     * start already calls stop, so this only adds an extra teardown and generation bump.
     */
    public void refresh(String roomId, String preferredVariant) { stop(); start(roomId, preferredVariant); }
    public void stop() {
        // The counter is bumped first so that in-flight callbacks see the change and do nothing.
        generation += 1;
        if (iceTimeout != null) { handler.removeCallbacks(iceTimeout); iceTimeout = null; }
        // The fields are cleared before the DELETE is sent, so a second stop finds nothing to
        // delete. The DELETE's result is ignored.
        String location = resourceLocation; String token = mediaToken; resourceLocation = ""; mediaToken = "";
        if (location != null && !location.isEmpty() && token != null && !token.isEmpty()) { String path = pathOf(location); if (!path.isEmpty()) host.media("DELETE", path, token, "", null, ignored -> {}); }
        // The peer is closed before it is disposed, and egl is released last, after the renderer
        // and factory that were built on its context.
        if (peer != null) { peer.close(); peer.dispose(); peer = null; }
        if (renderer != null) { container.removeView(renderer); renderer.release(); renderer = null; }
        if (factory != null) { factory.dispose(); factory = null; }
        if (egl != null) { egl.release(); egl = null; }
        pendingLocal = null; resourcePath = "";
    }
}
