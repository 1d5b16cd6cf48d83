// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    InitializationOptions() {}

    public static Builder builder(Context applicationContext) { return new Builder(); }

    public static class Builder {
      Builder() {}

      public Builder setEnableInternalTracer(boolean enable) { return this; }

      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    Builder() {}

    /**
     * These builder setters and initialize ignore their arguments, so the factories passed in play
     * no part.
     */
    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) { return this; }

    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }

    public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }

  PeerConnectionFactory() {}

  public static Builder builder() { return new Builder(); }

  public static void initialize(InitializationOptions options) {}

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(rtcConfig, observer);
  }

  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(); }

  /** VP8, VP9 and H264 for video; nothing for audio. */
  public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
    List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
    if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
      // Only names are filled in, and audio gets none, where the real library reports codecs such
      // as Opus.
      for (String name : new String[] {"VP8", "VP9", "H264"}) {
        RtpCapabilities.CodecCapability c = new RtpCapabilities.CodecCapability();
        c.name = name;
        codecs.add(c);
      }
    }
    return new RtpCapabilities(codecs);
  }

  public void dispose() {}
}
