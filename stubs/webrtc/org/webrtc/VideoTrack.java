// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  VideoTrack() { super("video"); }

  @Override public void dispose() {}
}
