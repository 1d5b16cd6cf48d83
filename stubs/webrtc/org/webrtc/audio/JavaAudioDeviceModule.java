// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc.audio;

import android.content.Context;

/** Records and plays nothing. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);
    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);
    void onWebRtcAudioRecordError(String errorMessage);
  }

  public interface AudioRecordStateCallback {
    void onWebRtcAudioRecordStart();
    void onWebRtcAudioRecordStop();
  }

  public static class Builder {
    Builder() {}

    /**
     * Each setter ignores its argument, unlike WebRTC's builder, which applies it to the created
     * module, so registered callbacks never fire.
     */
    public Builder setUseStereoInput(boolean enable) { return this; }

    public Builder setUseHardwareAcousticEchoCanceler(boolean enable) { return this; }

    public Builder setUseHardwareNoiseSuppressor(boolean enable) { return this; }

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { return this; }

    public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) { return this; }

    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
  }

  JavaAudioDeviceModule() {}

  public static Builder builder(Context context) { return new Builder(); }

  @Override public void setMicrophoneMute(boolean mute) {}

  @Override public void release() {}
}
