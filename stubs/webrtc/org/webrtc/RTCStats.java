// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final String type;
  private final Map<String, Object> members;

  public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
    this.type = type;
    this.members = members;
  }

  public String getType() { return type; }

  public Map<String, Object> getMembers() { return members; }
}
