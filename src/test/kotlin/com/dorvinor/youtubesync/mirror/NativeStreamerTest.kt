/*
 * Exercises NativeStreamer's handling of cars against the org.webrtc classes on the test path. A
 * car is driven through want, offer, answer, ICE and an open data channel by feeding onCarMessage
 * and reading the JSON the streamer hands to its send callback. Each car's CarEntry lives in
 * ns.cars, is read under ns.lock, and its pc and dc record what was sent and applied. Further
 * tests check the binary framing of DOM chunks and audio packets, ICE servers parsed from the
 * config, and the dropping of cars that never connect or stop answering.
 */
package com.dorvinor.youtubesync.mirror

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import com.dorvinor.mirror.await
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.DataChannel
import org.webrtc.PeerConnection

@RunWith(RobolectricTestRunner::class)
class NativeStreamerTest {
  /**
   * Every message the streamer sends, in order. It is a copy-on-write list, so the await loops can
   * filter it while sends arrive.
   */
  private val out = CopyOnWriteArrayList<JSONObject>()
  /**
   * By position: server, no token, url, 640×360, 30 fps, 2 Mbit/s, durationMs 0, dpi 320.
   */
  private val cfg = LiveConfig("https://store-server.example", null, "https://m.youtube.com/", 640, 360, 30, 2_000_000, 0, 320)
  private val ns = NativeStreamer(RuntimeEnvironment.getApplication(), cfg) { out.add(it) }

  @After fun close() { ns.close(); InputInjector.detach() }

  /**
   * Messages of one type for one car, whether the car is named in "to" or in "car".
   */
  private fun sent(type: String, to: String) = out.filter { it.optString("type") == type && (it.optString("to") == to || it.optString("car") == to) }
  private fun car(id: String) = synchronized(ns.lock) { ns.cars[id] }
  private fun want(id: String) = ns.onCarMessage(JSONObject().put("type", "want").put("from", id))

  /** Car [id] asks and answers; returns once its input channel is open and got its status. */
  private fun open(id: String): NativeStreamer.CarEntry {
    want(id)
    await("offer") { sent("offer", id).isNotEmpty() }
    ns.onCarMessage(JSONObject().put("type", "answer").put("from", id).put("sdp", "v=0\r\n"))
    // The DOM snapshot goes out first as binary, so the first text send shows the status went out
    // on an open channel.
    await("open") { car(id)?.dc?.sent?.any { !it.binary } == true }
    return car(id)!!
  }

  @Test fun carFromWantToGone() {
    // A real Activity hosts the WebView so InputInjector has a view to dispatch to; the touch
    // listener records each action that arrives.
    val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    val wv = WebView(act).also { act.setContentView(it) }
    val touches = mutableListOf<Int>()
    wv.setOnTouchListener { _, ev -> touches.add(ev.action); true }
    InputInjector.attach(wv, 640, 360, Handler(Looper.getMainLooper()))
    val presence = mutableListOf<Pair<String, Boolean>>()
    ns.onPresence = { id, here -> presence.add(id to here) }
    ns.sendDom("""{"page":1}""") // no car yet: kept for the next channel that opens

    val e = open("c1")
    val sdp = sent("offer", "c1").single().getString("sdp")
    assertTrue(sdp.contains("http://www.webrtc.org/experiments/rtp-hdrext/abs-capture-time") && sdp.contains("m=application"))
    // The first encoding is capped at 15 fps although cfg asks for 30.
    assertEquals(15, e.pc.senders[0].parameters.encodings[0].maxFramerate)
    // The host candidate, and with cfg.direct the proxy standing in for it.
    await("ice") { sent("ice", "c1").size == 2 }
    assertTrue(sent("ice", "c1")[1].getJSONObject("candidate").getString("candidate").startsWith("candidate:77 1 udp"))
    ns.onCarMessage(JSONObject().put("type", "ice").put("from", "c1")
      .put("candidate", JSONObject().put("candidate", "candidate:9 1 udp 1 10.0.0.9 4000 typ host").put("sdpMid", "0")))
    // The candidate from the car's ice message must reach the peer connection.
    await("ice applied") { e.pc.candidates.size == 1 }
    assertNotNull(e.pc.remoteDescription)
    // On open: the DOM snapshot, then the status.
    assertEquals(listOf(true, false), e.dc.sent.map { it.binary })
    // The binary send opens with the four ASCII bytes FDOM.
    assertEquals("FDOM", String(e.dc.sent[0].data.array(), 0, 4))

    e.dc.receive("""{"t":"down","x":0.5,"y":0.5}""")
    e.dc.receive("""{"t":"beat","here":false}""")
    e.dc.receive("""{"t":"audio","opus":false}""")
    // Runs what was posted to the main looper before touches, presence and the opus flag are read.
    shadowOf(Looper.getMainLooper()).idle()
    // down at (0.5, 0.5) gives one ACTION_DOWN, beat with here=false reaches onPresence as (c1,
    // false), and audio with opus=false leaves e.opus false.
    assertEquals(listOf(MotionEvent.ACTION_DOWN), touches)
    assertEquals(listOf("c1" to false), presence)
    assertFalse(e.opus)

    ns.onCarMessage(JSONObject().put("type", "car-gone").put("id", "c1"))
    // car-gone names the car in "id", not "from"; its entry must leave the map and its peer
    // connection must close.
    await("closed") { car("c1") == null && e.pc.connectionState() == PeerConnection.PeerConnectionState.CLOSED }
    assertTrue(e.closed)
  }

  @Test fun domChunksAndPcmPackets() {
    val e = open("c1")
    // Clears the sends made on open, so only this DOM's chunks are counted.
    e.dc.sent.clear()
    val r = java.util.Random(1)
    // Random letters keep gzip from shrinking the text much: 60 000 letters from 26 need about 60
    // 000 × log2(26) / 8 ≈ 35 000 bytes, more than one 16 384-byte chunk.
    val text = String(CharArray(60_000) { 'a' + r.nextInt(26) })
    assertTrue(ns.sendDom(text))
    val chunks = e.dc.sent.map { it.data.array() }
    assertTrue(chunks.size > 1)
    val gz = ByteArrayOutputStream()
    // Each chunk holds FDOM, a short at offset 8 with its index, a short at 10 with the chunk
    // count, and gzip data from offset 12. Every chunk but the last is a full 16 384 bytes, and
    // the joined payloads must gunzip back to the text.
    chunks.forEachIndexed { i, c ->
      assertEquals("FDOM", String(c, 0, 4))
      assertEquals(i to chunks.size, ByteBuffer.wrap(c).let { it.getShort(8).toInt() to it.getShort(10).toInt() })
      assertTrue(c.size == 16384 || i == chunks.lastIndex)
      gz.write(c, 12, c.size - 12)
    }
    assertEquals(text, GZIPInputStream(gz.toByteArray().inputStream()).readBytes().toString(Charsets.UTF_8))

    // 960 frames at 48 kHz, left 1000/3000 and right -1000/-3000 by turns; no Opus encoder here.
    val pcm = ByteBuffer.allocate(3840).order(ByteOrder.LITTLE_ENDIAN)
    repeat(960) { val v = if (it % 2 == 0) 1000 else 3000; pcm.putShort(v.toShort()).putShort((-v).toShort()) }
    // Without an encoder the PCM goes out raw on the audio channel and e.opus stays false.
    ns.sendAudio(pcm.array())
    assertFalse(e.opus)
    val packets = e.audioDc.sent.map { ByteBuffer.wrap(it.data.array()) }
    assertEquals(2, packets.size)
    packets.forEachIndexed { i, b ->
      assertEquals("FAUD", String(b.array(), 0, 4))
      // Each packet has byte 4 = 0, byte 5 = 24, a big-endian int at offset 6 with the packet
      // index and one at 10 that grows by 240 per packet. It is 974 bytes long: a 14-byte header
      // and 960 bytes of samples.
      assertEquals(listOf(0, 24, i, i * 240, 974), listOf(b.get(4).toInt(), b.get(5).toInt(), b.getInt(6), b.getInt(10), b.limit()))
      b.order(ByteOrder.LITTLE_ENDIAN)
      // Samples are little-endian, and each is the mean of two input frames: (1000 + 3000) / 2 =
      // 2000 left, -2000 right. So 960 frames shrink to 480, sent as two packets of 240 stereo
      // frames.
      assertEquals(2000 to -2000, b.getShort(14).toInt() to b.getShort(16).toInt())
    }
  }

  @Test fun iceServersFromConfig() {
    // A "urls" array and a single "url" both count, and username and credential carry over. The
    // entry without a url and the one that is not an object are dropped, which leaves two servers.
    cfg.iceServersJson = JSONArray("""[{"urls":["stun:a:1","stun:b:2"]},{"url":"turn:t:3","username":"u","credential":"p"},{"x":1},"bad"]""")
    want("c1")
    await("pc") { car("c1") != null }
    val s = car("c1")!!.pc.config.iceServers
    assertEquals(listOf(listOf("stun:a:1", "stun:b:2"), listOf("turn:t:3")), s.map { it.urls })
    assertEquals("u" to "p", s[1].username to s[1].password)
    // With no list in the config, the single built-in STUN server is used.
    cfg.iceServersJson = null
    want("c2")
    await("pc") { car("c2") != null }
    assertEquals(listOf(listOf("stun:stun.cloudflare.com:3478")), car("c2")!!.pc.config.iceServers.map { it.urls })
  }

  @Test fun staleCarsAreDropped() {
    // dead and live finish the handshake; new only asks and never answers.
    open("dead"); open("live"); want("new")
    await("pc") { car("new") != null }
    val now = System.currentTimeMillis()
    synchronized(ns.lock) {
      // CarEntry is copied with a backdated time, as if new had waited 61 s and dead had been
      // silent for 21 s.
      ns.cars["new"] = ns.cars["new"]!!.copy(createdAtMs = now - 61_000)
      ns.cars["dead"] = ns.cars["dead"]!!.copy(lastAliveMs = now - 21_000)
    }
    // Waits up to 12 s for phone-stats about the live car, then for both backdated cars to be
    // dropped while live stays.
    await("stats", 12_000) { sent("phone-stats", "live").isNotEmpty() }
    await("dropped") { car("new") == null && car("dead") == null }
    assertNotNull(car("live"))
  }
}
