// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

/** Takes no frames: its capturer observer drops them. */
public class VideoSource extends MediaSource {
  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}
    @Override public void onCapturerStopped() {}
    @Override public void onFrameCaptured(VideoFrame frame) {}
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() { return observer; }

  public void adaptOutputFormat(int width, int height, int fps) {}

  @Override public void dispose() {}
}
