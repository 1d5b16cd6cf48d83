package com.dorvinor.youtubesync.mirror

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPOutputStream
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/** Streams the frames drawn into [surface], audio and DOM snapshots to every car over its
 *  own WebRTC PeerConnection. Frames go Surface → SurfaceTextureHelper → VideoSource →
 *  libwebrtc encoder. PeerConnection control work runs on the single `ctl` thread. */
class NativeStreamer(
  private val ctx: Context,
  internal val cfg: LiveConfig,
  internal val send: (JSONObject) -> Unit) {

  internal data class CarEntry(
    val id: String,
    val pc: PeerConnection,
    val dc: DataChannel,
    val audioDc: DataChannel,
    val proxies: MutableList<UdpProxy> = mutableListOf(),
    var prevBytesSent: Long = 0L, var prevStatsTimeMs: Long = 0L,
    @Volatile var opus: Boolean = true, var aSeq: Int = 0,
    /** Set when this entry is being torn down. Late stats callbacks and forwarded
     *  signalling check it and bail. */
    @Volatile var closed: Boolean = false,
    /** Stale-entry bookkeeping: when the PC was created, whether it ever looked connected,
     *  and the last time it looked alive (selected candidate pair or open DC). */
    val createdAtMs: Long = System.currentTimeMillis(),
    @Volatile var connectedOnce: Boolean = false,
    @Volatile var lastAliveMs: Long = System.currentTimeMillis(),
    /** Previous cumulative counters, for the per-second timeline deltas. */
    var prevFramesEncoded: Long = 0L, var prevFramesSent: Long = 0L,
    var prevTotalEncodeTime: Double = 0.0,
    var prevNackCount: Long = 0L, var prevPliCount: Long = 0L, var prevRetransmittedBytes: Long = 0L,
    val prevLimitDurations: MutableMap<String, Long> = mutableMapOf(),
  )

  private val egl = EglBase.create()
  private val adm: JavaAudioDeviceModule
  private val factory: PeerConnectionFactory
  private val helper: SurfaceTextureHelper
  // Captured frame count and the largest gap between consecutive captured frames; the
  // timeline loop reads and resets them every second.
  private val capturedFramesCount = AtomicLong(0L)
  private val maxCaptureGapNanos = AtomicLong(0L)
  @Volatile private var lastCaptureNanos: Long = 0L
  private var prevCapturedFrames = 0L
  private val videoSource: VideoSource
  val surface: Surface
  private val videoTrack: VideoTrack

  internal val cars = mutableMapOf<String, CarEntry>()
  internal val lock = Any()
  /** Single-threaded executor for PeerConnection control work (offers, answers, ICE,
   *  teardown and disposal). */
  private val ctl = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "ns-ctl").apply { isDaemon = true }
  }

  /** Watchdog for ops on `ctl`: reports when the current op has been running for more than 15 s. */
  @Volatile private var ctlBusyWhat = ""
  @Volatile private var ctlBusySince = 0L
  private val watchdog = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "ns-watchdog").apply { isDaemon = true }
  }.also {
    it.scheduleAtFixedRate({
      val t = ctlBusySince
      if (t > 0 && SystemClock.elapsedRealtime() - t > 15_000) {
        Log.e("CaptureTest", "ns-ctl stuck for 15 s in '$ctlBusyWhat'")
        // A finishing op also clears this. Either way a single stall produces one report. A stall
        // is noticed 15 to 20 s after it starts, because the check runs every 5 s.
        ctlBusySince = 0L // one stuck callback per stall, not one per 5 s
        try { onStuck?.invoke(ctlBusyWhat) } catch (t: Throwable) {
          Log.e("CaptureTest", "ns onStuck: ${t.message}")
        }
      }
    }, 5, 5, TimeUnit.SECONDS)
  }
  /** Per-car debounce for "want" offers (see onCarMessage). */
  private val pendingWants = ConcurrentHashMap<String, ScheduledFuture<*>>()

  private val statsExec = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "ns-stats").apply { isDaemon = true }
  }

  /** Fired from the watchdog thread when `ctl` is stuck (>15 s). */
  @Volatile var onStuck: ((String) -> Unit)? = null

  var onPresence: ((String, Boolean) -> Unit)? = null

  /** Runs [block] on `ctl` after [delayMs]; returns null if the executor rejected it. */
  private fun scheduleCtl(what: String, delayMs: Long, block: () -> Unit): ScheduledFuture<*>? =
    try {
      ctl.schedule({
        ctlBusyWhat = what; ctlBusySince = SystemClock.elapsedRealtime()
        try { block() } catch (t: Throwable) {
          Log.e("CaptureTest", "ns $what failed: ${t.message}", t)
        }
        ctlBusySince = 0L
      }, delayMs, TimeUnit.MILLISECONDS)
    } catch (t: Throwable) { Log.w("CaptureTest", "ns $what schedule dropped: ${t.message}"); null }
  internal fun onCtl(what: String, block: () -> Unit) {
    // ctl may already be shut down by close(); a rejected submit is only logged.
    try {
      ctl.execute {
        ctlBusyWhat = what; ctlBusySince = SystemClock.elapsedRealtime()
        try { block() } catch (t: Throwable) {
          Log.e("CaptureTest", "ns $what failed: ${t.message}", t)
        }
        ctlBusySince = 0L
      }
    } catch (t: Throwable) { Log.w("CaptureTest", "ns $what dropped: ${t.message}") }
  }

  private var opusEnc: OpusEncoder? = null
  private var opusTried = false

  /** Channel state check that treats a failing state() call as not open. */
  private fun isOpen(dc: DataChannel): Boolean =
    try { dc.state() == DataChannel.State.OPEN } catch (_: Throwable) { false }

  init {
    PeerConnectionFactory.initialize(
      PeerConnectionFactory.InitializationOptions.builder(ctx)
        .setEnableInternalTracer(false)
        .createInitializationOptions()
    )
    adm = JavaAudioDeviceModule.builder(ctx)
      .setUseStereoInput(true)
      .setUseHardwareAcousticEchoCanceler(false)
      .setUseHardwareNoiseSuppressor(false)
      .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
        override fun onWebRtcAudioRecordInitError(e: String?) { Log.e("CaptureTest", "ns audio init error: $e") }
        override fun onWebRtcAudioRecordStartError(sc: JavaAudioDeviceModule.AudioRecordStartErrorCode?, e: String?) { Log.e("CaptureTest", "ns audio start error: $sc $e") }
        override fun onWebRtcAudioRecordError(e: String?) { Log.e("CaptureTest", "ns audio runtime error: $e") }
      })
      .setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
        override fun onWebRtcAudioRecordStart() { Log.i("CaptureTest", "ns AudioRecord started") }
        override fun onWebRtcAudioRecordStop() { Log.i("CaptureTest", "ns AudioRecord stopped") }
      })
      .createAudioDeviceModule()
    // Audio is sent over the "audio" DataChannel, never from the microphone.
    adm.setMicrophoneMute(true)

    factory = PeerConnectionFactory.builder()
      .setAudioDeviceModule(adm)
      .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
      .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
      .createPeerConnectionFactory()

    helper = SurfaceTextureHelper.create("vd-tex", egl.eglBaseContext)
    videoSource = factory.createVideoSource(/*isScreencast=*/true)
    // Manual capturer: report capture as started before pushing frames.
    videoSource.capturerObserver.onCapturerStarted(true)
    helper.setTextureSize(cfg.width, cfg.height)
    // Record the gap between consecutive captured frames so capture stalls show up on the timeline.
    helper.startListening { frame ->
      val now = System.nanoTime()
      val last = lastCaptureNanos
      // The first frame after construction has no predecessor, so it records no gap.
      if (last > 0) maxCaptureGapNanos.accumulateAndGet(now - last) { a, b -> maxOf(a, b) }
      lastCaptureNanos = now
      capturedFramesCount.incrementAndGet()
      videoSource.capturerObserver.onFrameCaptured(frame)
    }
    // Adapt every frame to the configured size and frame rate.
    videoSource.adaptOutputFormat(cfg.width, cfg.height, cfg.fps)

    surface = Surface(helper.surfaceTexture)
    videoTrack = factory.createVideoTrack("v0", videoSource)
    videoTrack.setEnabled(true)

    // Periodic per-car stats line (fps, bitrate, candidate pair, rtt) plus stale-car cleanup.
    statsExec.scheduleAtFixedRate({ gatherStats() }, 5, 5, TimeUnit.SECONDS)
    // One native-1s timeline line per second: capture rate, encoder and sender counters.
    statsExec.scheduleAtFixedRate({ gatherTimelineStats() }, 1, 1, TimeUnit.SECONDS)
    Log.i("CaptureTest", "NativeStreamer ready ${cfg.width}x${cfg.height}@${cfg.fps} bitrate=${cfg.bitrate}")
  }

  /** Offset that turns a System.nanoTime() millisecond reading into NTP-epoch (1900) milliseconds. */
  private val ntpMinusMonoMs: Long = System.currentTimeMillis() + NTP_EPOCH_OFFSET_MS - System.nanoTime() / 1_000_000L

  private val audioFeedLock = Any()

  /**
   * Copied under the lock so callers iterate and send without holding it.
   */
  private fun snapshot(): List<CarEntry> = synchronized(lock) { cars.values.toList() }

  // ── signaling callbacks ──

  fun onCarMessage(o: JSONObject) {
    when (o.optString("type")) {
      "want" -> {
        val id = o.optString("from").ifEmpty { null } ?: return
        Log.i("CaptureTest", "ns want from $id (debouncing 300 ms)")
        // Each new want cancels the pending one. A burst of wants within 300 ms collapses into a
        // single createPc. cancel(false) lets a createPc that has already started finish.
        pendingWants.remove(id)?.cancel(false)
        pendingWants[id] = scheduleCtl("want $id", 300) {
          pendingWants.remove(id); createPc(id)
        } ?: return@onCarMessage
      }
      "answer" -> {
        val id = o.optString("from").ifEmpty { null } ?: return
        val sdp = o.optString("sdp").ifEmpty { null } ?: return
        onCtl("answer $id") { onAnswer(id, sdp) }
      }
      "ice" -> {
        val id = o.optString("from").ifEmpty { null } ?: return
        val c = o.optJSONObject("candidate") ?: return
        onCtl("ice $id") { onIce(id, c) }
      }
      "car-gone" -> {
        val id = o.optString("id").ifEmpty { null } ?: return
        Log.i("CaptureTest", "ns car-gone $id")
        pendingWants.remove(id)?.cancel(false)
        onCtl("car-gone $id") { closeCar(id) }
      }
    }
  }

  @Volatile private var watchMode = false

  fun setMode(watch: Boolean) {
    // An unchanged mode is ignored, so sender parameters are not re-applied needlessly.
    if (watchMode == watch) return
    watchMode = watch
    Log.i("CaptureTest", "ns setMode watch=$watch")
    // Re-apply sender parameters on every open call.
    for (e in snapshot()) if (!e.closed) try { applyBitrateParams(e.pc) } catch (_: Throwable) {}
  }

  /** Per-car Opus/PCM audio mode. */
  fun setCarOpus(id: String, opus: Boolean) {
    // Does nothing for an unknown id. sendAudio may still force the car back to PCM.
    synchronized(lock) { cars[id]?.opus = opus }
    Log.i("CaptureTest", "ns audio car[${id}] opus=$opus")
  }

  // ── audio fan-out over the "audio" DataChannel ──

  private fun openAudioCars() = snapshot().filter { !it.closed && isOpen(it.audioDc) }

  private var aSent = 0L; private var aSkipped = 0L
  private var aMaxBuffered = 0L; private var aLastAt = 0L; private var aMaxGapMs = 0L
  private var aLogAt = 0L
  // Opus packets and PCM chunks sent in the current 5 s log window.
  private var aOpusPackets = 0L; private var aPcmPackets = 0L
  // Sample clock of the 24 kHz PCM stream.
  private var pcmClock = 0L
  private var avSyncChunks = 0

  /** Sends one audio packet: "FAUD" + codec + rate in kHz + sequence + clock + payload.
   *  Skipped while the channel has more than 128000 bytes buffered. */
  private fun sendTo(e: CarEntry, codec: Int, rateKHz: Int, clock: Int, payload: ByteArray, off: Int, len: Int) {
    if (e.closed) return
    try {
      val buffered = e.audioDc.bufferedAmount()
      if (buffered > aMaxBuffered) aMaxBuffered = buffered
      // Drops the packet instead of queuing more latency on a congested channel. The drop is
      // counted in aSkipped.
      if (buffered > 128_000L) { aSkipped++; return }
      // 14 header bytes: 4 magic, 1 codec, 1 rate, 4 sequence, 4 clock. The ByteBuffer default
      // order is big-endian, so the sequence and clock are written big-endian.
      val buf = ByteBuffer.allocate(len + 14)
      buf.put(0x46).put(0x41).put(0x55).put(0x44) // "FAUD"
      // aSeq advances only for packets that reach send(). A buffer skip leaves no gap in sequence
      // numbers, but the clock field still jumps.
      buf.put(codec.toByte()).put(rateKHz.toByte()).putInt(e.aSeq++).putInt(clock).put(payload, off, len)
      buf.flip()
      e.audioDc.send(DataChannel.Buffer(buf, true))
      aSent++
    } catch (_: Throwable) {}
  }

  /** Encoder output: forwards one Opus packet to every Opus-mode car. */
  internal fun onOpusPacket(data: ByteArray, clock: Int) {
    val allowed = openAudioCars().filter { it.opus }
    // The counters are shared with sendAudio, so updates hold this monitor. The lock order is
    // audioFeedLock, then this.
    synchronized(this) {
      for (e in allowed) sendTo(e, 1, 48, clock, data, 0, data.size)
      aOpusPackets++
    }
  }

  /** @param captureNanos System.nanoTime() at capture; when set, every 10th chunk also sends
   *  an A/V sync message to each car. */
  fun sendAudio(pcm: ByteArray, captureNanos: Long? = null) {
    // Fewer than 4 bytes cannot hold one stereo frame.
    if (pcm.size < 4) return
    val now = SystemClock.elapsedRealtime()
    val open = openAudioCars()
    synchronized(audioFeedLock) {
      val wantOpus = open.any { it.opus }
      // Creation is attempted only once. A null result is never retried.
      if (wantOpus && opusEnc == null && !opusTried) { opusTried = true; opusEnc = OpusEncoder.create(::onOpusPacket) }
      val enc = opusEnc
      // No encoder available: switch every car to PCM.
      if (enc == null && open.any { it.opus }) for (e in open) e.opus = false
      // Counts only chunks that carry a capture time. Chunks 0, 10, 20 and so on send a sync,
      // before this chunk is fed, so the clock marks this chunk's start.
      if (captureNanos != null && avSyncChunks++ % 10 == 0) {
        synchronized(this) {
          if (enc != null) sendAvSync(open.filter { it.opus }, 48000, enc.clock, captureNanos)
          sendAvSync(open.filter { !it.opus }, 24000, pcmClock, captureNanos)
        }
      }
      if (enc != null && wantOpus) enc.feed(pcm)
      val pcm24Cars = open.filter { !it.opus }
      synchronized(this) {
        if (aLastAt != 0L) aMaxGapMs = maxOf(aMaxGapMs, now - aLastAt)
        aLastAt = now
        // Each 16-bit stereo frame is 4 bytes, and output frames are built from pairs of input
        // frames. For example, 3840 bytes is 960 input frames, which gives 480 output frames (1920
        // bytes). A trailing odd input frame is dropped.
        val frames = pcm.size / 4 / 2
        if (pcm24Cars.isNotEmpty()) {
          // Halve the rate: average each pair of 16-bit stereo frames per channel.
          val decSize = frames * 4
          val dec = ByteArray(decSize)
          val src = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
          val dst = ByteBuffer.wrap(dec).order(ByteOrder.LITTLE_ENDIAN)
          for (fi in 0 until frames) {
            val s = fi * 8
            // Shorts are summed as Int, so the sum cannot overflow. The division truncates toward
            // zero.
            val left = (src.getShort(s) + src.getShort(s + 4)) / 2
            val right = (src.getShort(s + 2) + src.getShort(s + 6)) / 2
            dst.putShort(left.toShort()).putShort(right.toShort())
          }
          var p = 0
          while (p < decSize) {
            // At most 960 bytes (240 frames at 24 kHz) go in each packet, rounded down to a
            // multiple of 4 so no stereo frame is split. With 1920 bytes this sends two packets
            // whose clocks are pcmClock and pcmClock + 240.
            val n = minOf(960, decSize - p) and 3.inv(); if (n <= 0) break
            for (e in pcm24Cars) sendTo(e, 0, 24, (pcmClock + p / 4).toInt(), dec, p, n)
            aPcmPackets++; p += n
          }
        }
        // Advances even when no car takes PCM, so the 24 kHz clock tracks elapsed audio rather
        // than sent audio.
        pcmClock += frames
        if (now - aLogAt >= 5000) {
          if (aLogAt != 0L && open.isNotEmpty()) Log.i("CaptureTest",
            "ns audio sent=$aSent skippedByBuffer=$aSkipped maxBufferedBytes=$aMaxBuffered maxChunkGapMs=$aMaxGapMs cars=${open.size} opusCars=${open.count { it.opus }} opusPackets=$aOpusPackets pcmPackets=$aPcmPackets encoderDropped=${enc?.dropped ?: -1L}")
          // The counters cover one 5 s window. The first window only starts the clock and is not
          // logged.
          aLogAt = now; aSent = 0; aSkipped = 0; aMaxBuffered = 0; aMaxGapMs = 0; aOpusPackets = 0; aPcmPackets = 0
        }
      }
    }
  }

  /** Sends the A/V sync text message (audio clock + NTP-ms capture time) on each car's audio channel. */
  private fun sendAvSync(cars: List<CarEntry>, rate: Int, clock: Long, captureNanos: Long) {
    val m = avSyncMessage(
      rate,
      clock.toInt(),
      captureNanos / 1e6 + ntpMinusMonoMs,
    )
    for (e in cars) { try { if (!e.closed) e.audioDc.send(DataChannel.Buffer(ByteBuffer.wrap(m.toByteArray(Charsets.UTF_8)), false)) } catch (_: Throwable) {} }
  }

  private fun phoneV4s(): List<String> =
    try {
      NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }
        .distinct()
    } catch (_: Throwable) { emptyList() }

  /** For a UDP host candidate, opens a UdpProxy to it on each local address (every phone IPv4
   *  address when the candidate is IPv6) and sends those as extra host candidates to the car. */
  internal fun buildDirectCandidates(candStr: String, entry: CarEntry, sdpMid: String?, sdpMLineIndex: Int) {
    // Only UDP host candidates with an IPv4 or IPv6 literal match. Other candidates get no proxy.
    val m = Regex("udp \\d+ ([0-9a-fA-F.:]+) (\\d+) typ host").find(candStr) ?: return
    val hostIp = m.groupValues[1]
    val hostPort = m.groupValues[2].toIntOrNull() ?: return
    // For an IPv6 host, a proxy is bound on every phone IPv4 address. For an IPv4 host, one proxy
    // is bound on that same address.
    val localIps = if (hostIp.contains(':')) phoneV4s() else listOf(hostIp)
    val proxies = localIps.mapNotNull { ip ->
      try { ip to UdpProxy(ip, hostIp, hostPort) } catch (t: Throwable) {
        Log.w("CaptureTest", "ns proxy $ip failed: ${t.message}"); null
      }
    }
    if (proxies.isEmpty()) return
    // Held under the lock because closeEntry closes and clears the proxies under the same lock;
    // a car torn down meanwhile has had its list cleared, so these are closed here instead.
    synchronized(lock) {
      if (entry.closed) { for (p in proxies) p.second.close(); return }
      for (p in proxies) entry.proxies.add(p.second)
    }
    Log.i("CaptureTest", "ns proxy for $hostIp:$hostPort advertised at ${proxies.map { "${it.first}:${it.second.port}" }}")
    val ufrag = Regex("ufrag (\\S+)").find(candStr)?.groupValues?.get(1)
    proxies.forEachIndexed { i, (ip, proxy) ->
      val cand = "candidate:${77 + i} 1 udp ${2130706431 - i} $ip ${proxy.port} typ host generation 0" +
        (if (ufrag != null) " ufrag $ufrag" else "") + " network-cost 10"
      Log.i("CaptureTest", "ns send proxy cand $cand")
      sendIce(entry.id, JSONObject().apply {
        put("candidate", cand); put("sdpMid", sdpMid); put("sdpMLineIndex", sdpMLineIndex)
      })
    }
  }

  private fun onAnswer(from: String, sdp: String) {
    val e = synchronized(lock) { cars[from] } ?: return
    if (e.closed) { Log.i("CaptureTest", "ns onAnswer dropped: $from closed"); return }
    val a = SessionDescription(SessionDescription.Type.ANSWER, sdp)
    try { e.pc.setRemoteDescription(AnswerSdpObserver(e, from), a) }
    catch (t: Throwable) { Log.e("CaptureTest", "ns setRemoteDescription call failed for $from: ${t.message}", t) }
  }

  private fun onIce(from: String, c: JSONObject) {
    val e = synchronized(lock) { cars[from] } ?: return
    if (e.closed) { Log.i("CaptureTest", "ns onIce dropped: $from closed"); return }
    val cand = c.optString("candidate").ifEmpty { null } ?: return
    // sdpMLineIndex defaults to 0 when missing.
    try { e.pc.addIceCandidate(IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), cand)) }
    catch (t: Throwable) { Log.e("CaptureTest", "ns addIceCandidate call failed for $from: ${t.message}", t) }
  }
  fun close() {
    Log.i("CaptureTest", "ns close")
    // shutdown() cancels the periodic stats and timeline tasks.
    statsExec.shutdown()
    try { opusEnc?.close() } catch (_: Throwable) {}
    try { helper.stopListening() } catch (_: Throwable) {}
    // Pairs the earlier onCapturerStarted.
    try { videoSource.capturerObserver.onCapturerStopped() } catch (_: Throwable) {}
    watchdog.shutdownNow()                                    // no new watchdog alarms mid-teardown
    pendingWants.values.forEach { it.cancel(false) }          // no debounced createPc mid-teardown
    pendingWants.clear()
    // Removing the cars under the lock stops snapshot() and the audio and DOM fan-out from seeing
    // them while teardown is queued.
    val snapshotCars = synchronized(lock) { cars.values.toList().also { cars.clear() } }
    onCtl("close-teardown") {
      for (e in snapshotCars) closeEntry(e)
      // Release the shared native objects after the per-car disposals (2000 ms) have run.
      scheduleCtl("close-final", 2100) {
        try { surface.release() } catch (_: Throwable) {}
        try { helper.dispose() } catch (_: Throwable) {}
        try { videoSource.dispose() } catch (_: Throwable) {}
        try { videoTrack.dispose() } catch (_: Throwable) {}
        try { factory.dispose() } catch (_: Throwable) {}
        try { adm.release() } catch (_: Throwable) {}
        try { egl.release() } catch (_: Throwable) {}
        // After this, onCtl submissions are rejected and only logged, and scheduleCtl returns
        // null.
        ctl.shutdown()
      }
    }
  }

  // ── PC creation per car ──

  internal fun createPc(id: String) {
    // Guarantees at most one entry per id. A repeated want replaces the old PC, channels and
    // proxies rather than leaking them.
    closeCar(id)  // wipe any prior PC/proxies for this id before registering a new one
    val servers = buildIceServers(cfg)
    val conf = PeerConnection.RTCConfiguration(servers).apply {
      bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
      continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
      sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
    }
    // The observers are created before the PC and entry exist, so they get them through these holders.
    val pcRef = arrayOfNulls<PeerConnection>(1)
    val entryRef = arrayOfNulls<CarEntry>(1)
    val obs = PeerObserver(pcRef, entryRef, this, id)
    val pc = factory.createPeerConnection(conf, obs)
    if (pc == null) {
      Log.e("CaptureTest", "ns createPeerConnection returned null for $id")
      return
    }
    pcRef[0] = pc
    // Two ordered DataChannels per call: "input" and "audio".
    val dcInit = DataChannel.Init().apply { ordered = true }
    val dc = pc.createDataChannel("input", dcInit)
    val adcInit = DataChannel.Init().apply { ordered = true }
    val adc = pc.createDataChannel("audio", adcInit)
    dc.registerObserver(DataChannelObserver(entryRef, id, dc, this))
    // Video goes out on a send-only transceiver.
    val vtInit = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
    val vt = pc.addTransceiver(videoTrack, vtInit)
    preferCodec(vt)
    val entry = CarEntry(id, pc, dc, adc)
    entryRef[0] = entry
    // Registered before createOffer. Answer and ICE messages are handled on the same `ctl` thread,
    // so they always find this entry.
    synchronized(lock) { cars[id] = entry }

    try { pc.createOffer(OfferSdpObserver(entryRef, id, pc, this), MediaConstraints()) }
    catch (t: Throwable) { Log.e("CaptureTest", "ns createOffer call failed for $id: ${t.message}", t) }
  }

  /** Tear down one car: mark it closed, close the PC and its proxies now, and dispose the
   *  channels and PC on `ctl` 2 s later. */
  private fun closeCar(id: String) {
    val e = synchronized(lock) { cars.remove(id) } ?: return
    closeEntry(e)
  }

  private fun closeEntry(e: CarEntry) {
    // Set before anything is closed so that late getStats callbacks, sends and forwarded
    // signalling bail out instead of using a closing PC.
    e.closed = true
    try { e.pc.close() } catch (_: Throwable) {}
    synchronized(lock) {
      for (p in e.proxies) p.close()
      e.proxies.clear()
    }
    // Disposal waits 2 s after pc.close(), so stats and observer callbacks that are already in
    // flight do not touch disposed native objects.
    scheduleCtl("dispose ${e.id}", 2000) {
      try { e.audioDc.dispose() } catch (_: Throwable) {}
      try { e.dc.dispose() } catch (_: Throwable) {}
      try { e.pc.dispose() } catch (_: Throwable) {}
    }
  }

  /** Order video codecs H264 first, then VP8, then the rest in their original order. */
  private fun preferCodec(vt: RtpTransceiver) {
    val caps = factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
    val videoCodecs = caps.codecs
    // sortedWith is stable, so codecs of equal rank keep their original order.
    val ordered = videoCodecs.sortedWith { lhs, rhs ->
      fun rank(name: String?): Int = when {
        name.equals("H264", true) -> 0
        name.equals("VP8",  true) -> 1
        else                      -> 2
      }
      rank(lhs.name) - rank(rhs.name)
    }
    try { vt.setCodecPreferences(ordered) }
    catch (t: Throwable) { Log.w("CaptureTest", "setCodecPreferences failed: ${t.message}") }
  }

  /** Sets bitrate limits, frame rate cap and degradation preference on every video sender. */
  internal fun applyBitrateParams(pc: PeerConnection) {
    for (sender in pc.senders) {
      val track = sender.track() ?: continue
      if (track.kind() != "video") continue
      val params = sender.parameters
      // Adds one active encoding when the sender reports none, so encodings[0] below always
      // exists.
      if (params.encodings.isEmpty()) params.encodings.add(RtpParameters.Encoding(null, true, null))
      val e = params.encodings[0]
      e.maxBitrateBps = cfg.bitrate
      // The minimum is 1.5 Mbps, or the maximum if that is lower. For example, a 1000000 bps
      // bitrate gives a 1000000 minimum, so the minimum never exceeds the maximum.
      e.minBitrateBps = kotlin.math.min(1_500_000, cfg.bitrate)
      if (watchMode) {
        e.maxFramerate = cfg.fps
        // Someone viewing in the player: balance; otherwise keep the frame rate.
        params.degradationPreference = if (playerView)
          RtpParameters.DegradationPreference.BALANCED
        else
          RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
      } else {
        // Not watching: cap at 15 fps and keep resolution.
        e.maxFramerate = 15
        params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
      }
      try { sender.setParameters(params) }
      catch (t: Throwable) { Log.w("CaptureTest", "ns setParameters failed: ${t.message}") }
    }
  }

  /** Builds the ICE server list from `iceServersJson`, falling back to a single Cloudflare STUN server. */
  private fun buildIceServers(cfg: LiveConfig): List<PeerConnection.IceServer> {
    val arr = cfg.iceServersJson ?: JSONArray().put(JSONObject().put("urls", "stun:stun.cloudflare.com:3478"))
    val out = mutableListOf<PeerConnection.IceServer>()
    for (i in 0 until arr.length()) {
      try {
        val s = arr.getJSONObject(i)
        val urls = when {
          // "urls" may be a single string or an array. Entries with neither "urls" nor "url" are
          // skipped, and malformed entries are logged and skipped.
          s.has("urls") -> { val u = s.get("urls"); if (u is JSONArray) List(u.length()) { u.getString(it) } else listOf(u.toString()) }
          s.has("url") -> listOf(s.getString("url"))
          else -> continue
        }
        val b = PeerConnection.IceServer.builder(urls)
        if (s.has("username")) b.setUsername(s.getString("username"))
        // The "credential" field is used as the password.
        if (s.has("credential")) b.setPassword(s.getString("credential"))
        out.add(b.createIceServer())
      } catch (t: Throwable) {
        Log.w("CaptureTest", "ice server parse: ${t.message}")
      }
    }
    return out
  }

  internal fun sendIce(to: String, candidate: JSONObject) {
    send(JSONObject().put("type", "ice").put("to", to).put("candidate", candidate))
  }

  /** Fan out one JSON message to every open control DataChannel. */
  fun sendStatus(json: String) {
    val m = json.toByteArray(Charsets.UTF_8)
    // Locking on the channel keeps a status message from landing between the chunks of a DOM
    // snapshot sent by sendDom.
    for (e in snapshot()) { if (!e.closed && isOpen(e.dc)) try {
      synchronized(e.dc) { if (!e.closed) e.dc.send(DataChannel.Buffer(ByteBuffer.wrap(m), false)) } } catch (_: Throwable) {} }
  }

  private var domSeq = 0
  @Volatile private var domSnapshotCount = 0
  @Volatile private var domLastRawBytes = 0
  @Volatile private var domLastGzBytes = 0
  /** Chunks of the most recent DOM snapshot. */
  @Volatile internal var lastDomChunks: List<ByteArray>? = null

  /** Gzips a DOM snapshot and sends it in chunks ("FDOM" + seq:u32 + index:u16 + total:u16,
   *  then up to 16372 payload bytes) on every open control DataChannel.
   *  @return false if some car was skipped because its channel had more than 1 MB buffered. */
  fun sendDom(json: String): Boolean {
    val raw = json.toByteArray(Charsets.UTF_8)
    val gzOut = ByteArrayOutputStream(raw.size / 4 + 64)
    GZIPOutputStream(gzOut).use { it.write(raw) }
    val m = gzOut.toByteArray()
    domSnapshotCount++; domLastRawBytes = raw.size; domLastGzBytes = m.size
    // Ceiling division with at least one chunk. For example, a 40000-byte gzip gives (40000 +
    // 16371) / 16372 = 3 chunks of 16372, 16372 and 7256 bytes. With the 12-byte header a full
    // chunk is 16384 bytes. An empty payload still yields one chunk. The total is written as a
    // 16-bit field.
    val n = maxOf(1, (m.size + 16371) / 16372)
    val sid = synchronized(this) { ++domSeq }
    val chunks = List(n) { i ->
      val off = i * 16372; val len = minOf(16372, m.size - off)
      ByteBuffer.allocate(12 + len).apply {
        put(0x46); put(0x44); put(0x4F); put(0x4D) // "FDOM"
        putInt(sid); putShort(i.toShort()); putShort(n.toShort())
      }.put(m, off, len).array()
    }
    // Kept so the latest snapshot's chunks can be sent again without re-encoding.
    lastDomChunks = chunks
    var sent = true
    val targets = snapshot().filter { !it.closed && isOpen(it.dc) }
      .onEach { e -> if (!e.closed) try {
        // The skip applies only to this car, and only for this snapshot. Other cars still get
        // every chunk.
        if (e.dc.bufferedAmount() > 1_000_000) { sent = false; return@onEach } // too much buffered: skip the whole snapshot for this car
        synchronized(e.dc) { if (!e.closed) for (c in chunks)
          e.dc.send(DataChannel.Buffer(ByteBuffer.wrap(c), true)) } } catch (_: Throwable) {} }
    if (targets.isNotEmpty())
      Log.i("CaptureTest", "ns dom seq=$sid ${raw.size}B -> ${m.size}B gz, $n chunks, ${targets.size} car(s), sent=$sent")
    return sent
  }

  /** Whether the stream is being viewed in the player; read by applyBitrateParams. */
  @Volatile private var playerView = false
  fun setPlayerView(player: Boolean) {
    if (playerView == player) return
    playerView = player
    Log.i("CaptureTest", "ns playerView=$player")
    for (e in snapshot()) if (!e.closed) try { applyBitrateParams(e.pc) } catch (_: Throwable) {}
  }

  fun openCars(): Int = snapshot().count { !it.closed && isOpen(it.dc) }

  /** One native-1s line per second per car (or one without a car when none are open):
   *  captured frames and worst capture gap, plus per-second deltas of the video sender's
   *  encoder and RTP counters. */
  private fun gatherTimelineStats() {
    val captured = capturedFramesCount.get()
    val capDelta = captured - prevCapturedFrames
    prevCapturedFrames = captured
    // The gap is reset every second, while the capture count is cumulative and differenced against
    // the previous reading.
    val maxGapMs = maxCaptureGapNanos.getAndSet(0L) / 1e6
    val live = synchronized(lock) { cars.values.filter { !it.closed } }
    if (live.isEmpty()) {
      onTimeline?.invoke(JSONObject().apply {
        put("t", System.currentTimeMillis()); put("k", "native-1s")
        // Rounds to one decimal. For example, 33.37 ms becomes 33.4.
        put("captured", capDelta); put("maxCaptureGapMs", (maxGapMs * 10).roundToLong() / 10.0)
        put("encoderOutputFrames", 0L); put("framesEncoded", 0L); put("framesSent", 0L)
        put("qualityLimitationReason", "none"); put("totalEncodeTimeDelta", 0.0)
        put("targetBitrate", 0L); put("nackCount", 0L); put("pliCount", 0L); put("retransmittedBytes", 0L)
      })
      return
    }
    for (e in live) {
      try {
        e.pc.getStats { report ->
          if (e.closed) return@getStats  // torn down while the stats callback was in flight
          try {
            for (st in report.statsMap.values) {
              if (st.type != "outbound-rtp" || st.members["kind"] != "video") continue
              val encoded = (st.members["framesEncoded"] as? Number)?.toLong() ?: 0L
              val sent    = (st.members["framesSent"] as? Number)?.toLong() ?: 0L
              val reason  = (st.members["qualityLimitationReason"] as? String) ?: "none"
              val totalEncSecs   = (st.members["totalEncodeTime"] as? Number)?.toDouble() ?: 0.0
              val targetBps      = (st.members["targetBitrate"] as? Number)?.toLong() ?: 0L
              val nackCount      = (st.members["nackCount"] as? Number)?.toLong() ?: 0L
              val pliCount       = (st.members["pliCount"] as? Number)?.toLong() ?: 0L
              // The first member name is preferred, with the second as a fallback.
              val retransBytes   = (st.members["retransmittedBytesSent"] as? Number)?.toLong()
                ?: (st.members["retransmittedBytes"] as? Number)?.toLong() ?: 0L
              // Deltas since the previous sample; the first sample reports frame totals and zero for the rest.
              val encDelta  = if (e.prevFramesEncoded > 0)  (encoded - e.prevFramesEncoded).coerceAtLeast(0) else encoded
              val sentDelta = if (e.prevFramesSent > 0)     (sent - e.prevFramesSent).coerceAtLeast(0)       else sent
              val encodeTimeDelta = if (e.prevTotalEncodeTime > 0) (totalEncSecs - e.prevTotalEncodeTime).coerceAtLeast(0.0) else 0.0
              val nackDelta = if (e.prevNackCount > 0) (nackCount - e.prevNackCount).coerceAtLeast(0) else 0L
              val pliDelta  = if (e.prevPliCount > 0)  (pliCount - e.prevPliCount).coerceAtLeast(0)  else 0L
              val retransDelta = if (e.prevRetransmittedBytes > 0) (retransBytes - e.prevRetransmittedBytes).coerceAtLeast(0) else 0L
              e.prevFramesEncoded = encoded; e.prevFramesSent = sent; e.prevTotalEncodeTime = totalEncSecs
              e.prevNackCount = nackCount; e.prevPliCount = pliCount; e.prevRetransmittedBytes = retransBytes
              // qualityLimitationDurations holds cumulative seconds per reason; report millisecond deltas.
              val dursObj = JSONObject()
              (st.members["qualityLimitationDurations"] as? Map<*, *>)?.forEach { (k, v) ->
                val r = k?.toString() ?: return@forEach
                // Cumulative seconds become milliseconds. For example, 2.5 s becomes 2500, and a
                // later 3.1 s then yields a delta of 600.
                val cur = (v as? Number)?.let { (it.toDouble() * 1000.0).toLong() } ?: 0L
                val prev = e.prevLimitDurations[r] ?: 0L
                val delta = (cur - prev).coerceAtLeast(0); e.prevLimitDurations[r] = cur
                dursObj.put(r, delta)
              }
              onTimeline?.invoke(JSONObject().apply {
                put("t", System.currentTimeMillis()); put("k", "native-1s"); put("car", e.id)
                put("captured", capDelta); put("maxCaptureGapMs", (maxGapMs * 10).roundToLong() / 10.0)
                put("encoderOutputFrames", encDelta); put("framesEncoded", encDelta)
                put("framesSent", sentDelta); put("qualityLimitationReason", reason)
                put("qualityLimitationDurations", dursObj)
                // Rounds the encode-time delta to three decimals.
                put("totalEncodeTimeDelta", (encodeTimeDelta * 1000).roundToLong() / 1000.0)
                put("targetBitrate", targetBps); put("nackCount", nackDelta); put("pliCount", pliDelta)
                put("retransmittedBytes", retransDelta)
              })
            }
          } catch (t: Throwable) { Log.w("CaptureTest", "timeline stats parse failed: ${t.message}") }
        }
      } catch (_: Throwable) {}
    }
  }

  /** Receives every native-1s timeline line. */
  @Volatile var onTimeline: ((JSONObject) -> Unit)? = null

  private fun gatherStats() {
    val nowMs = System.currentTimeMillis()
    val live = synchronized(lock) { cars.values.filter { !it.closed } }
    for (e in live) {
      if (e.closed) continue
      // Drop cars that never connected within 60 s or were connected but silent for 20 s.
      val neverConnected = !e.connectedOnce && nowMs - e.createdAtMs > 60_000L
      val dead = e.connectedOnce && nowMs - e.lastAliveMs > 20_000L
      if (neverConnected || dead) {
        val reason = if (neverConnected) "never connected after ${(nowMs - e.createdAtMs) / 1000}s"
                     else "dead for ${(nowMs - e.lastAliveMs) / 1000}s"
        Log.w("CaptureTest", "ns dropping car ${e.id}: $reason " +
          "(dc=${e.dc.state()} pc=${e.pc.connectionState()})")
        onCtl("drop-stale ${e.id}") { closeCar(e.id) }
        continue
      }
      try {
        e.pc.getStats { report ->
          if (e.closed) return@getStats  // torn down while the stats callback was in flight
          try {
          var fps = 0.0; var kbps = 0; var rttMs = -1
          var localId: String? = null; var remoteId: String? = null
          val now = System.currentTimeMillis()
          for ((_, st) in report.statsMap) {
            if (st.type == "outbound-rtp" && st.members["kind"] == "video") {
              fps = (st.members["framesPerSecond"] as? Double) ?: 0.0
              val bytes = (st.members["bytesSent"] as? Number)?.toLong() ?: 0L
              if (e.prevStatsTimeMs > 0 && now > e.prevStatsTimeMs) {
                // For example, 250000 bytes over 2000 ms is 2000000 bits, then 2000 kbit / 2.0 s =
                // 1000 kbps. The first sample has no previous time and reports 0.
                kbps = (((bytes - e.prevBytesSent) * 8).toLong() / 1000L /
                        ((now - e.prevStatsTimeMs) / 1000.0)).toInt()
              }
              e.prevBytesSent = bytes; e.prevStatsTimeMs = now
            }
            // Only a succeeded pair that is nominated or selected supplies the RTT and candidate
            // ids.
            if (st.type == "candidate-pair" &&
                (st.members["nominated"] == true || st.members["selected"] == true) &&
                st.members["state"] == "succeeded") {
              val rttSec = st.members["currentRoundTripTime"] as? Double
              rttMs = rttSec?.let { (it * 1000).toInt() } ?: -1
              localId = st.members["localCandidateId"] as? String
              remoteId = st.members["remoteCandidateId"] as? String
            }
          }
          val pair = if (localId != null && remoteId != null) {
            val lst = report.statsMap[localId]
            val rst = report.statsMap[remoteId]
            val lt = (lst?.members?.get("candidateType") as? String) ?: "?"
            val rt = (rst?.members?.get("candidateType") as? String) ?: "?"
            val proto = (lst?.members?.get("protocol") as? String)
            "$lt/$rt ${proto ?: "?"}"
          } else "?"
          // A selected candidate pair or an open control channel counts as alive.
          if (pair != "?" || isOpen(e.dc)) {
            e.connectedOnce = true
            e.lastAliveMs = now
          }
          // Re-checked after the liveness update above, so a car that just showed a selected pair
          // or an open channel is kept.
          val neverConnectedNow = !e.connectedOnce && now - e.createdAtMs > 60_000L
          val deadNow = e.connectedOnce && now - e.lastAliveMs > 20_000L
          if (!neverConnectedNow && !deadNow) {
            val msg = JSONObject().apply {
              put("type", "phone-stats"); put("mirror", true); put("car", e.id)
              put("fps", fps); put("kbps", kbps)
              put("pair", pair); put("rttMs", rttMs)
              put("watch", watchMode)
              put("domSnapshots", domSnapshotCount)
              put("domBytes", domLastRawBytes)
            }
            Log.i("CaptureTest", "mirror-stats $msg")
            send(msg)
            return@getStats
          }
          val reason = if (neverConnectedNow) "never connected after ${(now - e.createdAtMs) / 1000}s"
                       else "dead for ${(now - e.lastAliveMs) / 1000}s"
          Log.w("CaptureTest", "ns dropping car ${e.id}: $reason (pair=$pair fps=$fps)")
          onCtl("drop-stale ${e.id}") { closeCar(e.id) }
          } catch (t: Throwable) { Log.w("CaptureTest", "ns stats failed: ${t.message}") }
        }
      } catch (_: Throwable) {}
    }
  }
}
