// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

import android.graphics.SurfaceTexture;

/** Holds a SurfaceTexture; draws nothing, so its listener gets no frames. */
public class SurfaceTextureHelper {
  private final SurfaceTexture texture = new SurfaceTexture(0);

  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void setTextureSize(int width, int height) { texture.setDefaultBufferSize(width, height); }

  public void startListening(VideoSink listener) {}

  public void stopListening() {}

  public SurfaceTexture getSurfaceTexture() { return texture; }

  public void dispose() { texture.release(); }
}
