// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android 1.3.8) on the JVM: no media, no network.
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Opens when its peer connection has both descriptions; keeps every message sent on it. */
public class DataChannel {
  public static class Init {
    public boolean ordered = true;

    public Init() {}
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  /** Copies of the messages sent, in order, for tests to read. */
  public final List<Buffer> sent = new CopyOnWriteArrayList<>();
  private final String label;
  private volatile State state = State.CONNECTING;
  private volatile Observer observer;
  long bytesSent;

  DataChannel(String label) { this.label = label; }

  public void registerObserver(Observer observer) { this.observer = observer; }

  public String label() { return label; }

  public State state() { return state; }

  public long bufferedAmount() { return 0; }

  public synchronized boolean send(Buffer buffer) {
    if (state != State.OPEN) return false;
    byte[] copy = new byte[buffer.data.remaining()];
    buffer.data.duplicate().get(copy);
    sent.add(new Buffer(ByteBuffer.wrap(copy), buffer.binary));
    bytesSent += copy.length;
    return true;
  }

  /** Hands a text message from the car to the observer, as the far end would. */
  public void receive(String text) {
    Observer o = observer;
    if (o != null && state == State.OPEN) o.onMessage(new Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
  }

  public void close() { setState(State.CLOSED); }

  public void dispose() {}

  void setState(State s) {
    if (state == s || state == State.CLOSED) return;
    state = s;
    Observer o = observer;
    if (o != null) o.onStateChange();
  }
}
