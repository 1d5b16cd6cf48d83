// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives an offer, takes an answer and candidates, reports one host candidate once the local
 * description is set, and connects (opening its data channels) once both descriptions are set.
 * Callbacks run on the calling thread.
 */
public class PeerConnection {
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) { return new Builder(urls); }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      Builder(List<String> urls) { this.urls = urls; }

      public Builder setUsername(String username) { this.username = username; return this; }

      public Builder setPassword(String password) { this.password = password; return this; }

      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}
    default void onConnectionChange(PeerConnectionState newState) {}
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    default void onIceCandidateError(IceCandidateErrorEvent event) {}
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    default void onRemoveTrack(RtpReceiver receiver) {}
    default void onTrack(RtpTransceiver transceiver) {}
  }

  private static int nextPort = 50000;

  /** The configuration it was built with, and the car's candidates it took, for tests to read. */
  public final RTCConfiguration config;
  public final List<IceCandidate> candidates = new ArrayList<>();
  private final Observer observer;
  private final List<DataChannel> channels = new ArrayList<>();
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final int port;
  private SessionDescription local;
  private SessionDescription remote;
  private volatile PeerConnectionState state = PeerConnectionState.NEW;

  PeerConnection(RTCConfiguration config, Observer observer) {
    this.config = config;
    this.observer = observer;
    // The port only labels the fake host candidate and SDP lines; no socket is bound, unlike the
    // real library.
    synchronized (PeerConnection.class) { port = nextPort++; }
  }

  /**
   * The init argument is ignored here, so ordered has no effect, and the channel stays CONNECTING
   * until connectIfReady opens it.
   */
  public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel dc = new DataChannel(label);
    channels.add(dc);
    return dc;
  }

  public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver t = new RtpTransceiver(new RtpSender(track), init.direction);
    transceivers.add(t);
    return t;
  }

  public synchronized List<RtpSender> getSenders() {
    List<RtpSender> out = new ArrayList<>();
    for (RtpTransceiver t : transceivers) out.add(t.sender);
    return out;
  }

  /** An SDP with one m=video section per transceiver (codecs in preference order, a=extmap
   *  lines) and an m=application section for the data channels. */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    // Constraints are ignored, and the text has no audio sections and no ice-pwd or fingerprint
    // lines, which a real offer carries.
    StringBuilder s = new StringBuilder("v=0\r\no=- " + port + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    int mid = 0;
    synchronized (this) {
      for (RtpTransceiver t : transceivers) {
        StringBuilder pts = new StringBuilder(), maps = new StringBuilder();
        for (int i = 0; i < t.codecs.size(); i++) {
          pts.append(' ').append(96 + i);
          maps.append("a=rtpmap:").append(96 + i).append(' ').append(t.codecs.get(i).name).append("/90000\r\n");
        }
        s.append("m=video 9 UDP/TLS/RTP/SAVPF").append(pts).append("\r\na=mid:").append(mid++)
          .append("\r\na=ice-ufrag:sb").append(port)
          .append("\r\na=extmap:1 urn:ietf:params:rtp-hdrext:toffset\r\n")
          .append("a=extmap:2 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\r\n")
          .append(t.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY ? "a=sendonly\r\n" : "a=sendrecv\r\n")
          .append(maps);
      }
    }
    s.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:").append(mid)
      .append("\r\na=sctp-port:5000\r\n");
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, s.toString()));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    if (state == PeerConnectionState.CLOSED) { sdpObserver.onSetFailure("closed"); return; }
    synchronized (this) { local = sdp; }
    sdpObserver.onSetSuccess();
    observer.onIceCandidate(new IceCandidate("0", 0,
      "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag sb" + port));
    connectIfReady();
  }

  /**
   * Any text is accepted because the SDP is never parsed, whereas the real library fails on an
   * invalid description.
   */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    if (state == PeerConnectionState.CLOSED) { sdpObserver.onSetFailure("closed"); return; }
    synchronized (this) { remote = sdp; }
    sdpObserver.onSetSuccess();
    connectIfReady();
  }

  public synchronized SessionDescription getLocalDescription() { return local; }

  public synchronized SessionDescription getRemoteDescription() { return remote; }

  /**
   * Candidates are stored unparsed and even before a remote description is set, which the real
   * library rejects.
   */
  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (state == PeerConnectionState.CLOSED) return false;
    candidates.add(candidate);
    return true;
  }

  private void connectIfReady() {
    List<DataChannel> open;
    synchronized (this) {
      // Goes straight from NEW to CONNECTED, with no CONNECTING step and none of the ICE state
      // callbacks the real library makes.
      if (local == null || remote == null || state != PeerConnectionState.NEW) return;
      state = PeerConnectionState.CONNECTED;
      open = new ArrayList<>(channels);
    }
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
    for (DataChannel dc : open) dc.setState(DataChannel.State.OPEN);
  }

  public PeerConnectionState connectionState() { return state; }

  /** Bytes sent on its data channels as the video sender's bytesSent, plus a host/host
   *  candidate pair once connected. */
  public void getStats(RTCStatsCollectorCallback callback) {
    long now = System.currentTimeMillis() * 1000;
    Map<String, RTCStats> m = new HashMap<>();
    long bytes = 0;
    synchronized (this) { for (DataChannel dc : channels) bytes += dc.bytesSent; }
    Map<String, Object> out = new HashMap<>();
    out.put("kind", "video");
    out.put("bytesSent", bytes);
    // framesPerSecond is fixed at zero here.
    out.put("framesPerSecond", 0.0);
    m.put("OT1", new RTCStats(now, "outbound-rtp", "OT1", out));
    if (state == PeerConnectionState.CONNECTED) {
      Map<String, Object> pair = new HashMap<>();
      pair.put("state", "succeeded");
      pair.put("nominated", true);
      pair.put("localCandidateId", "L1");
      pair.put("remoteCandidateId", "R1");
      m.put("CP1", new RTCStats(now, "candidate-pair", "CP1", pair));
      for (String id : new String[] {"L1", "R1"}) {
        Map<String, Object> c = new HashMap<>();
        c.put("candidateType", "host");
        c.put("protocol", "udp");
        m.put(id, new RTCStats(now, id.equals("L1") ? "local-candidate" : "remote-candidate", id, c));
      }
    }
    callback.onStatsDelivered(new RTCStatsReport(now, m));
  }

  public void close() {
    List<DataChannel> all;
    synchronized (this) {
      if (state == PeerConnectionState.CLOSED) return;
      state = PeerConnectionState.CLOSED;
      all = new ArrayList<>(channels);
    }
    for (DataChannel dc : all) dc.close();
    observer.onConnectionChange(PeerConnectionState.CLOSED);
  }

  public void dispose() { close(); }
}
