// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

  public static class Encoding {
    public String rid;
    public boolean active;
    public Integer maxBitrateBps;
    public Integer minBitrateBps;
    public Integer maxFramerate;
    public Double scaleResolutionDownBy;

    public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
      this.rid = rid;
      this.active = active;
      this.scaleResolutionDownBy = scaleResolutionDownBy;
    }
  }

  public DegradationPreference degradationPreference = DegradationPreference.BALANCED;
  /**
   * Starts empty here, while a real sender's parameters hold one encoding per send stream.
   */
  public final List<Encoding> encodings = new ArrayList<>();

  RtpParameters() {}
}
