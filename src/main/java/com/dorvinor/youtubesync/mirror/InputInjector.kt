package com.dorvinor.youtubesync.mirror

import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

private const val INJECTOR_TAG = "CaptureTest"

/**
 * Applies remote input to the mirrored WebView. Pointer events are dispatched as touch events at
 * fractional positions; control events go to MirrorPlayer.
 */
object InputInjector {
    @Volatile private var webView: WebView? = null
    /** Optional touch dispatch target; null falls back to the WebView. */
    @Volatile var overlay: View? = null
    @Volatile private var main: Handler? = null
    /**
     * Fallback size, used only when the touch target reports zero width or height.
     */
    @Volatile private var viewW = 1920
    @Volatile private var viewH = 1080
    /** Called on Back first; returning true skips the WebView's own history. */
    @Volatile var backHook: (() -> Boolean)? = null
    /** Receives the requested view mode ("player" or "page"). */
    @Volatile var viewHook: ((String) -> Unit)? = null
    /** elapsedRealtime ms of the most recent user input, and whether it landed while an ad was
     *  on-screen. */
    @Volatile var lastInputMs: Long = 0L
    @Volatile var lastInputOnAd: Boolean = false

    /** Sets the WebView, capture size and main-thread handler that input is applied to. */
    fun attach(wv: WebView, w: Int, h: Int, mainHandler: Handler) {
        webView = wv; viewW = w; viewH = h; main = mainHandler
    }

    /**
     * Clearing downTime keeps an unfinished gesture's down time out of the next attach.
     */
    fun detach() { webView = null; overlay = null; backHook = null; viewHook = null; main = null; downTime = 0L }

    @Volatile private var downTime = 0L
    // 1-second dedup: high-rate controls (scroll bursts, repeated keys) would otherwise spam
    // one line per event in the device log.
    private val lastLogMs = ConcurrentHashMap<String, Long>()

    /**
     * Runs on any thread; all view and WebView work is posted to the main handler.
     */
    fun handle(json: String) {
        // Input arriving before attach or after detach is dropped.
        val wv = webView ?: return
        val h = main ?: return
        val e: JSONObject
        // Malformed JSON is logged and dropped.
        try { e = JSONObject(json) } catch (_: Exception) {
            Log.w(INJECTOR_TAG, "InputInjector: bad JSON: $json"); return
        }
        val t = e.optString("t")
        logOnce(t)
        // Stamp user activity; a 'down' or 'dclick' samples whether an ad is on-screen.
        when (t) {
            "down", "dclick", "key", "back", "dback", "home" -> {
                // Only these types stamp activity; pointer moves, wheel and control do not.
                lastInputMs = SystemClock.elapsedRealtime()
                if (t == "down" || t == "dclick") {
                    // The ad check is asynchronous, so lastInputOnAd settles shortly after
                    // lastInputMs changes.
                    h.post {
                        wv.evaluateJavascript("!!document.querySelector('.ad-showing,.ytp-ad-player-overlay,.ytp-ad-skip-button-modern,.ytp-skip-ad-button')") {
                            r -> lastInputOnAd = (r == "true")
                        }
                    }
                }
            }
        }
        when (t) {
            // Ask the page for the element's position, then send a touch there (see domTap).
            "dclick" -> {
                // An empty id is ignored.
                val id = e.optString("id"); if (id.isEmpty()) return
                // JSONObject.quote turns the id into a JS string literal, so quotes in it cannot
                // break the script.
                h.post { wv.evaluateJavascript(
                    "window.__liveDomClick&&window.__liveDomClick(" + JSONObject.quote(id) + ")") { r ->
                    InputInjector.domTap(wv, h, r) } }
            }
            "dinput" -> {
                val id = e.optString("id"); if (id.isEmpty()) return
                val value = e.optString("value"); val submit = e.optBoolean("submit", false)
                // Enter is sent only after the page reports the value was applied.
                h.post {
                    wv.evaluateJavascript(
                        "window.__liveDomInput&&window.__liveDomInput(" + JSONObject.quote(id) + "," +
                        JSONObject.quote(value) + "," + submit + ")") { r ->
                        if (submit && r == "true") {
                            wv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                            wv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                        }
                    }
                }
            }
            "key" -> { val k = e.optString("k"); h.post {
                when (k) {
                    "Backspace" -> {
                        wv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        wv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                    }
                    "Enter" -> {
                        wv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                        wv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                    }
                    "Back" -> { val bc = backHook; if (bc != null && bc()) return@post
                        if (wv.canGoBack()) wv.goBack() }
                }
            } }
            // Remote Back: backHook gets the first chance, else the WebView's history.
            "back", "dback" -> { h.post { val bc = backHook; if (bc != null && bc()) return@post
                if (wv.canGoBack()) wv.goBack() } }
            "home" -> { h.post { val bc = backHook; bc?.invoke()
                // Reload the mobile home page with the app's locale and scroll to the top.
                val hc = wv.context
                wv.loadUrl("https://m.youtube.com/?" + YtLocale.query(hc),
                    mapOf("Accept-Language" to YtLocale.acceptLanguage(hc)))
                wv.scrollTo(0, 0)
                wv.evaluateJavascript("window.scrollTo(0,0)", null)
            } }
            "snap" -> { h.post {
                wv.evaluateJavascript("window.__liveSnap&&window.__liveSnap()", null)
            } }
            // Insert text into the focused element: append to its value, else insert at the caret.
            "text" -> { val s = e.optString("s"); if (s.isNotEmpty()) {
                val lit = JSONObject.quote(s)
                h.post {
                    wv.evaluateJavascript("(function(){var e=document.activeElement;if(e&&('value' in e)){" +
                        "  e.value+=(" + lit + ");  e.dispatchEvent(new Event('input',{bubbles:true}));" +
                        "} else {  document.execCommand('insertText',false,(" + lit + "));}})()", null)
                }
            } }
            // Switch the page between its player and page layout.
            "view" -> { val mode = if (e.optString("mode") == "player") "player" else "page"
                viewHook?.invoke(mode)
                h.post { wv.evaluateJavascript(
                    "window.__liveView&&window.__liveView('" + mode + "')", null) } }
            // Scroll the WebView by dy; skipped if the WebView was replaced or detached meanwhile.
            "wheel" -> { val dy = e.optDouble("dy", 0.0).toInt(); h.post {
                if (webView === wv && wv.isAttachedToWindow) wv.scrollBy(0, dy)
            } }
            "control" -> {
                // "act" is accepted when "action" is missing or empty.
                val action = e.optString("action").ifEmpty { e.optString("act") }
                // seekBy and seekTo without a value do nothing.
                val value = if (e.has("value")) e.optDouble("value") else null
                when (action) {
                    "toggle", "playPause" -> MirrorPlayer.playPause()
                    "play" -> MirrorPlayer.play()
                    "pause" -> MirrorPlayer.pause()
                    "next" -> MirrorPlayer.next()
                    "previous" -> MirrorPlayer.previous()
                    "seekBy" -> value?.let { MirrorPlayer.seekBy(it) }
                    "seekTo" -> value?.let { MirrorPlayer.seekTo(it) }
                }
            }
            // Scroll the page to an absolute y.
            "dscroll" -> { val dy = e.optDouble("y", 0.0); if (!dy.isInfinite() && !dy.isNaN()) h.post {
                // Clamp so a garbled y cannot scroll to a bogus position.
                val yy = dy.coerceIn(0.0, 1e7)
                wv.evaluateJavascript("window.scrollTo(0," + yy + ")", null) } }
            "down", "up", "move", "cancel" -> {
                val pxr = e.optDouble("x", 0.0).toFloat()
                val pyr = e.optDouble("y", 0.0).toFloat()
                // Non-finite coordinates are dropped; finite ones outside 0..1 are clamped below.
                if (pxr.isInfinite() || pxr.isNaN() || pyr.isInfinite() || pyr.isNaN()) return
                val px = pxr.coerceIn(0f, 1f)
                val py = pyr.coerceIn(0f, 1f)
                // One continuous gesture needs one down time.
                val downAt = synchronized(this) {
                    var at = SystemClock.uptimeMillis()
                    if (t == "down") downTime = at else if (downTime > 0L) at = downTime
                    if (t == "up" || t == "cancel") downTime = 0L
                    at
                }
                h.post {
                    // Skip events whose WebView was replaced by a later attach.
                    if (webView !== wv) return@post
                    // Touch goes to the overlay when present, else the WebView; positions scale by
                    // its current size, falling back to the capture size.
                    val target = overlay ?: wv
                    if (!target.isAttachedToWindow) return@post
                    val curW = target.width; val curH = target.height
                    val vw = if (curW > 0) curW else viewW
                    val vh = if (curH > 0) curH else viewH
                    // Example: px 0.25 on a 1280-wide target gives x 320.
                    val x = px * vw; val y = py * vh
                    val a = when (t) { "down" -> MotionEvent.ACTION_DOWN
                        "move" -> MotionEvent.ACTION_MOVE
                        "cancel" -> MotionEvent.ACTION_CANCEL
                        else -> MotionEvent.ACTION_UP }
                    val me = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), a, x, y, 0)
                    me.source = android.view.InputDevice.SOURCE_TOUCHSCREEN
                    // In-process injection into the target view.
                    target.dispatchTouchEvent(me); me.recycle()
                }
            }
            else -> return
        }
    }

    /**
     * Taps at the position described by [r], a JSON object with fractional "x" and "y".
     */
    fun tap(r: String) {
        val wv = webView ?: return
        val h = main ?: return
        h.post { domTap(wv, h, r) }
    }

    // Sends a down/up touch pair at the fractional position in r to the overlay (or the WebView).
    private fun domTap(wv: WebView, h: Handler, r: String?) {
        // evaluateJavascript reports a null or undefined result as the string "null".
        if (r == null || r == "null") {
            Log.i(INJECTOR_TAG, "dclick: element not found or off screen"); return
        }
        val o = try { JSONObject(r) } catch (_: Exception) { return }
        // Missing coordinates default to -1, which the next check rejects.
        val fx = o.optDouble("x", -1.0).toFloat(); val fy = o.optDouble("y", -1.0).toFloat()
        if (fx.isInfinite() || fx.isNaN() || fy.isInfinite() || fy.isNaN() || fx < 0f || fy < 0f) return
        val target = overlay ?: wv
        if (webView !== wv || !target.isAttachedToWindow) return
        val curW = target.width; val curH = target.height
        val vw = if (curW > 0) curW else viewW
        val vh = if (curH > 0) curH else viewH
        // Down time and target are fixed here so the delayed up matches the down.
        val downMs = SystemClock.uptimeMillis()
        // The down is dispatched immediately, on the main thread.
        domTapAt(wv, target, downMs, fx, vw, fy, vh, MotionEvent.ACTION_DOWN, downMs)
        // The up follows 60 ms later.
        h.postDelayed({ domTapAt(wv, target, downMs, fx, vw, fy, vh,
            MotionEvent.ACTION_UP, SystemClock.uptimeMillis()) }, 60)
    }

    /** Dispatch one event of the tap, if the WebView is still current and the target attached. */
    private fun domTapAt(wv: WebView, target: View, downMs: Long,
                         fx: Float, vw: Int, fy: Float, vh: Int, action: Int, eventMs: Long) {
        if (webView !== wv || !target.isAttachedToWindow) return
        // Coordinates are clamped here because the check above only rejects negatives.
        val me = MotionEvent.obtain(downMs, eventMs,
            action, fx.coerceIn(0f, 1f) * vw, fy.coerceIn(0f, 1f) * vh, 0)
        me.source = android.view.InputDevice.SOURCE_TOUCHSCREEN
        target.dispatchTouchEvent(me); me.recycle()
    }

    private fun logOnce(type: String) {
        val now = SystemClock.elapsedRealtime()
        val last = lastLogMs[type]
        // A type with no entry counts from 0, so its first event logs; later ones log only after
        // 1000 ms.
        if ((now - (last ?: 0L)) >= 1000) { lastLogMs[type] = now; Log.i(INJECTOR_TAG, "input $type") }
    }
}
