/*
 * Drives CaptureService and LiveSession under Robolectric against the StandIn server started in
 * up(). pairPhone() signs up a fresh account over HTTPS and pairs the phone by sending the PAIR
 * intent with a code from /api/live/pair. A test then starts the service and waits on the status
 * strings it reports. Session counts are read back from /api/usage with the cookies call() keeps,
 * and car traffic goes over a WebSocket that plays the car. up() and down() set and clear the
 * global status listener, and down() stops any service a test started, so a failing test leaves
 * nothing running for the next.
 */
package com.dorvinor.youtubesync.mirror

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.dorvinor.mirror.await
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class LiveSessionTest {
    private val ctx = RuntimeEnvironment.getApplication() as Context
    /**
     * Every status the service reports, in order; tests poll it with await, and last() is the
     * newest.
     */
    private val statuses = mutableListOf<String>()
    private val http = OkHttpClient()
    /**
     * Cookie string for call(): the name=value parts of the latest Set-Cookie headers, joined by
     * "; ".
     */
    private var cookie = ""
    /**
     * Controller of the service start() created, kept so stop() can send STOP to that same
     * instance.
     */
    private var svc: ServiceController<CaptureService>? = null

    @Before fun up() {
        StandIn.ensureUp()
        CaptureService.statusListener = { statuses += it }
    }

    @After fun down() {
        CaptureService.statusListener = null
        stop()
    }

    /**
     * Each call builds and creates a new service, so PAIR and START land on different instances.
     */
    private fun command(i: Intent) =
        Robolectric.buildService(CaptureService::class.java, i).create().startCommand(0, 1)

    /**
     * Posts JSON when a body is given, else sends a GET. A response with Set-Cookie replaces the
     * whole cookie string, and a body that is not JSON makes the call throw.
     */
    private fun call(path: String, body: JSONObject? = null): JSONObject {
        val b = Request.Builder().url("https://service.example$path").header("Cookie", cookie)
        body?.let { b.post(it.toString().toRequestBody("application/json".toMediaType())) }
        http.newCall(b.build()).execute().use { r ->
            r.headers("Set-Cookie").takeIf { it.isNotEmpty() }?.let { c -> cookie = c.joinToString("; ") { it.substringBefore(';') } }
            return JSONObject(r.body!!.string())
        }
    }

    /** A new account, its phone paired through CaptureService's PAIR as the app does. */
    private fun pairPhone() {
        // nanoTime makes each address unique, so repeated runs against a server that stays up
        // never collide on an email.
        call("/api/register", JSONObject().put("email", "u${System.nanoTime()}@example.com").put("password", "secret123"))
        val code = call("/api/live/pair", JSONObject()).getString("code")
        command(Intent(CaptureService.ACTION_PAIR).putExtra("code", code))
        await { "PAIRED" in statuses }
    }

    /**
     * Extras go in by type: Boolean and Int as themselves, anything else cast to String, which
     * throws if it is not one.
     */
    private fun start(vararg extras: Pair<String, Any>) { svc = command(Intent(CaptureService.ACTION_START).apply {
        for ((k, v) in extras) if (v is Boolean) putExtra(k, v) else if (v is Int) putExtra(k, v) else putExtra(k, v as String)
    }) }

    /** STOP to the running service (Android has one instance; Robolectric makes one per build). */
    private fun stop() { svc?.withIntent(Intent(CaptureService.ACTION_STOP))?.startCommand(0, 2) }

    /**
     * The page must load the given URL with YtLocale's query joined by "&" and send
     * Accept-Language as an extra header. Stopping must clear running and the shared WebView and
     * end the active session on the server.
     */
    @Test fun pairedStartLoadsPageCountsSessionAndStops() {
        pairPhone()
        start("no_stream" to true, "url" to "https://m.youtube.com/watch?v=abc")
        await { "ready" in statuses }
        val wv = shadowOf(MirrorPlayer.webView!!)
        assertEquals("https://m.youtube.com/watch?v=abc&" + YtLocale.query(ctx), wv.lastLoadedUrl)
        assertEquals(YtLocale.acceptLanguage(ctx), wv.lastAdditionalHttpHeaders["Accept-Language"])
        // The server learns of the session asynchronously, so this retries until one session is
        // counted and still active.
        await { call("/api/usage").run { getInt("sessions") == 1 && getBoolean("active") } }
        stop()
        assertFalse(CaptureService.running)
        assertEquals(null, MirrorPlayer.webView)
        await { !call("/api/usage").getBoolean("active") }
    }

    @Test fun carWantGetsAnOfferWithAbsCaptureTimeAndStreams() {
        pairPhone()
        // Creates a car link and approves it for this account, which lets the car's key open the
        // car socket.
        val car = call("/api/car/link", JSONObject())
        call("/api/link/${car.getString("token")}/approve", JSONObject())
        start()
        await { "ready" in statuses }
        val got = LinkedBlockingQueue<JSONObject>()
        val ws = http.newWebSocket(Request.Builder().url("https://store-server.example/api/live/car")
            .header("Authorization", "Bearer ${car.getString("key")}").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { got += JSONObject(text) }
        })
        // "joined" must come first; if poll gives null after 10 s, the !! fails the test.
        assertEquals("joined", got.poll(10, TimeUnit.SECONDS)!!.getString("type"))
        ws.send(JSONObject().put("type", "want").toString())
        var offer = got.poll(10, TimeUnit.SECONDS)!!
        // Other messages may arrive before the offer, so they are skipped.
        while (offer.getString("type") != "offer") offer = got.poll(10, TimeUnit.SECONDS)!!
        assertTrue(offer.getString("sdp"), "abs-capture-time" in offer.getString("sdp"))
        // A bare "v=0" answer is enough here. The status must move to streaming and, once the car
        // socket closes, back to ready.
        ws.send(JSONObject().put("type", "answer").put("sdp", "v=0").toString())
        await { "streaming" in statuses }
        ws.close(1000, null)
        await { statuses.last() == "ready" }
    }

    @Test fun refusedTokenIsClearedThenStartIsNotPaired() {
        // A token the server refuses is stored under "token:<server>" in the device-protected
        // "live" preferences. The service must stop itself and clear it, and the next start then
        // fails at once.
        val server = CaptureService.defaultServer(ctx)
        ctx.createDeviceProtectedStorageContext().getSharedPreferences("live", Context.MODE_PRIVATE)
            .edit().putString("token:$server", "bogus").commit()
        start("no_stream" to true)
        await { !CaptureService.running }
        assertFalse(CaptureService.isPaired(ctx, server))
        start()
        // No await: "not paired" is already the last status when startCommand returns.
        assertEquals("not paired", statuses.last())
        assertFalse(CaptureService.running)
    }

    @Test fun durationEndsTheSession() {
        // duration counts in seconds: the service is still running after 1 s of main-looper time
        // and stopped after 3 s in all.
        start("no_stream" to true, "duration" to 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(CaptureService.running)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(CaptureService.running)
    }

    @Test fun carAwayPausesOnceAndUserPlayIsNotUndone() {
        // Builds LiveSession straight from a config with no server and no token, without the
        // service around it.
        val cfg = LiveConfig(server = "", token = null, url = "https://m.youtube.com/watch?v=abc",
            width = 640, height = 360, fps = 30, bitrate = 1_000_000, durationMs = 0, dpi = 160,
            noStream = true, direct = false)
        val s = LiveSession(ctx, cfg, Handler(Looper.getMainLooper()), {}, {}, { statuses += it })
        s.start()
        val wv = shadowOf(MirrorPlayer.webView!!)
        MirrorPlayer.report("""{"playing":true,"title":"A"}""")
        // The beat's time comes from uptimeMillis, the clock idleFor advances, so the away
        // deadline falls inside the 2 s idle.
        s.presence.beat("car", false, android.os.SystemClock.uptimeMillis())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(wv.lastEvaluatedJavascript, "v.pause()" in wv.lastEvaluatedJavascript)
        assertEquals("paused: car away", statuses.last())
        MirrorPlayer.play() // the user's play, while the car is still away
        // Three more seconds with the car still away: the last script must still be the user's
        // play, so the absence does not pause again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(wv.lastEvaluatedJavascript, "v.play()" in wv.lastEvaluatedJavascript)
        s.stop("test")
    }
}
