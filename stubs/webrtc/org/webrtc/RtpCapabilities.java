// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

import java.util.List;

public class RtpCapabilities {
  public static class CodecCapability {
    public String name;

    public CodecCapability() {}
  }

  public List<CodecCapability> codecs;

  RtpCapabilities(List<CodecCapability> codecs) { this.codecs = codecs; }
}
