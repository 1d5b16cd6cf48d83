// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

public class RtpSender {
  private final MediaStreamTrack track;
  private RtpParameters parameters = new RtpParameters();

  RtpSender(MediaStreamTrack track) { this.track = track; }

  public MediaStreamTrack track() { return track; }

  public RtpParameters getParameters() { return parameters; }

  public boolean setParameters(RtpParameters parameters) { this.parameters = parameters; return true; }
}
