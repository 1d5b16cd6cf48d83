// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;

    public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
  }

  final RtpSender sender;
  final RtpTransceiverDirection direction;
  /**
   * Starts empty, so an offer lists no codecs until preferences are set, unlike the real library.
   */
  List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();

  RtpTransceiver(RtpSender sender, RtpTransceiverDirection direction) {
    this.sender = sender;
    this.direction = direction;
  }

  public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) { this.codecs = codecs; }
}
