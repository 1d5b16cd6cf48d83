// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

public interface EglBase {
  interface Context {
    long getNativeEglContext();
  }

  static EglBase create() {
    return new EglBase() {
      @Override public Context getEglBaseContext() { return () -> 0L; }
      @Override public void release() {}
    };
  }

  Context getEglBaseContext();
  void release();
}
