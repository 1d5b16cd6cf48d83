package com.dorvinor.youtubesync.mirror

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log

private const val TAG = "CaptureTest"

/** Opus over Android's MediaCodec "audio/opus" encoder: takes 48 kHz 16-bit stereo PCM and hands
 *  each encoded packet to [onPacket] with the 48 kHz sample clock of its first sample. */
class OpusEncoder private constructor(
  private val codec: MediaCodec,
  private val onPacket: (ByteArray, Int) -> Unit) {

  /** Frames (48 kHz) fed so far, dropped ones included, so it tracks elapsed audio. */
  @Volatile var clock = 0L; private set
  /** PCM chunks (or their tails) dropped because the encoder had no free input buffer. */
  @Volatile var dropped = 0L; private set
  private val info = MediaCodec.BufferInfo()
  private var closed = false

  @Synchronized fun feed(pcm: ByteArray) {
    if (closed) return
    var off = 0
    while (off < pcm.size) {
      val i = codec.dequeueInputBuffer(0)
      if (i < 0) { dropped++; break }
      val buf = codec.getInputBuffer(i) ?: break
      buf.clear()
      // Whole stereo frames only.
      val n = minOf(buf.remaining(), pcm.size - off) and 3.inv()
      buf.put(pcm, off, n)
      codec.queueInputBuffer(i, 0, n, (clock + off / 4) * 1_000_000L / 48_000L, 0)
      off += n
      if (n == 0) break
    }
    clock += pcm.size / 4
    drain()
  }

  private fun drain() {
    while (true) {
      val o = codec.dequeueOutputBuffer(info, 0)
      if (o == MediaCodec.INFO_TRY_AGAIN_LATER) return
      if (o < 0) continue
      val out = codec.getOutputBuffer(o)
      // The codec-config buffer (OpusHead, pre-skip) is no audio packet.
      if (out != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
        val data = ByteArray(info.size)
        out.position(info.offset); out.get(data)
        onPacket(data, ((info.presentationTimeUs * 48_000L + 500_000L) / 1_000_000L).toInt())
      }
      codec.releaseOutputBuffer(o, false)
    }
  }

  @Synchronized fun close() {
    if (closed) return
    closed = true
    try { codec.stop() } catch (_: Throwable) {}
    codec.release()
  }

  companion object {
    /** Null where the device has no Opus encoder (the caller then sends PCM). */
    fun create(onPacket: (ByteArray, Int) -> Unit): OpusEncoder? = try {
      val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000, 2)
      fmt.setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
      val name = MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(fmt)
      if (name == null) { Log.i(TAG, "no Opus encoder on this device"); null }
      else MediaCodec.createByCodecName(name).let { c ->
        c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); c.start()
        Log.i(TAG, "Opus encoder $name"); OpusEncoder(c, onPacket)
      }
    } catch (t: Throwable) { Log.w(TAG, "Opus encoder failed: ${t.message}"); null }
  }
}
