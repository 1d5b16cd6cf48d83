// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private final String kind;

  MediaStreamTrack(String kind) { this.kind = kind; }

  public String kind() { return kind; }

  public boolean setEnabled(boolean enable) { return true; }

  public void dispose() {}
}
