package com.dorvinor.youtubesync.mirror

import android.os.Handler
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** The page's player as the page last reported it. */
data class MirrorPlayerState(
    val playing: Boolean = false, val paused: Boolean = false,
    val title: String = "", val channel: String = "",
    val positionMs: Long = 0L, val durationMs: Long = 0L,
)

fun interface MirrorPlayerListener { fun onState(state: MirrorPlayerState) }

/** Drives the video of the mirrored page; the page reports its state through [state] (JS name `__livePlayer`). */
object MirrorPlayer {
    @Volatile internal var webView: WebView? = null
    @Volatile private var main: Handler? = null
    @Volatile var state = MirrorPlayerState()
        private set
    private val listeners = CopyOnWriteArrayList<MirrorPlayerListener>()
    /** Told of every control, so the live session can tell its own from the user's. */
    @Volatile internal var onControl: (() -> Unit)? = null

    fun attach(wv: WebView, mainHandler: Handler) {
        webView = wv; main = mainHandler
        wv.addJavascriptInterface(this, "__livePlayer")
    }

    fun detach() { webView = null; main = null; onControl = null; report("{}") }

    fun addListener(l: MirrorPlayerListener) { listeners.add(l) }
    fun removeListener(l: MirrorPlayerListener) { listeners.remove(l) }

    fun play() = video("v.play()")
    fun pause() = video("v.pause()")
    fun playPause() = video("v.paused?v.play():v.pause()")
    fun seekBy(seconds: Double) = video("v.currentTime+=$seconds")
    fun seekTo(seconds: Double) = video("v.currentTime=$seconds")
    fun next() = video("var b=document.querySelector('.ytp-next-button,[class*=next-button]');if(b)b.click();else history.forward()")
    fun previous() = video("var b=document.querySelector('.ytp-prev-button,[class*=previous-button]');if(b)b.click();else history.back()")

    private fun video(js: String) {
        onControl?.invoke()
        val wv = webView ?: return
        main?.post { wv.evaluateJavascript("(function(v){if(v){$js}})(document.querySelector('video'))", null) }
    }

    /** The page's state report: a JSON object with the fields of [MirrorPlayerState]. */
    @JavascriptInterface
    fun report(json: String) {
        val o = try { JSONObject(json) } catch (_: Exception) { return }
        val s = MirrorPlayerState(o.optBoolean("playing"), o.optBoolean("paused"),
            o.optString("title"), o.optString("channel"),
            o.optLong("positionMs"), o.optLong("durationMs"))
        if (s == state) return
        state = s
        for (l in listeners) l.onState(s)
    }
}
