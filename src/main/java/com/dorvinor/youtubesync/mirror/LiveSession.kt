/*
 * Runs one mirroring session: a page is loaded in a WebView on a virtual display, and unless
 * streaming is off, the display's surface belongs to a NativeStreamer that serves the cars. start
 * builds the display, page and bridges, opens the relay WebSocket when a token is given, and arms
 * a one-second tick and an optional duration timer. Relay messages and the streamer's presence
 * beats feed CarPresence, and the tick turns its verdict into pause or play on MirrorPlayer. The
 * injected page script reports player state, audio and element snapshots through JavaScript
 * interfaces. stop tears everything down once, and the stopped flag keeps late callbacks and
 * retries from acting afterwards.
 */
package com.dorvinor.youtubesync.mirror

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Handler
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

private const val TAG = "CaptureTest"

/**
 * A desktop Chrome user agent, set on the WebView only when cfg.ua is "desktop".
 */
private const val DESKTOP_UA =
    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

/** Page side of the bridge: the functions InputInjector calls, player state, audio and DOM snapshots. */
private const val PAGE_JS = """(function(){if(window.__liveOn)return;window.__liveOn=1;
var B=window.__liveBridge,P=window.__livePlayer,n=0,last=0,mt,ac,seen=new WeakSet();
function el(id){return document.querySelector('[data-live="'+id+'"]')}
function r(e){var b=e.getBoundingClientRect();return{x:b.left/innerWidth,y:b.top/innerHeight,w:b.width/innerWidth,h:b.height/innerHeight}}
window.__liveDomClick=function(id){var e=el(id);if(!e)return null;e.scrollIntoView({block:'center'});var b=r(e),x=b.x+b.w/2,y=b.y+b.h/2;return x<0||y<0||x>1||y>1?null:{x:x,y:y}};
window.__liveDomInput=function(id,v,s){var e=el(id);if(!e)return false;e.focus();e.value=v;e.dispatchEvent(new Event('input',{bubbles:true}));return true};
var css=document.createElement('style');css.textContent='.live-player video{position:fixed!important;left:0!important;top:0!important;width:100vw!important;height:100vh!important;z-index:2147483647;background:#000}';document.documentElement.appendChild(css);
window.__liveView=function(m){document.documentElement.classList.toggle('live-player',m=='player')};
window.__liveSnap=function(){var a=[];document.querySelectorAll('a[href],button,input,textarea,[role=button]').forEach(function(e){var b=r(e);if(a.length>500||b.w<=0||b.h<=0)return;if(!e.dataset.live)e.dataset.live=++n;
a.push({id:e.dataset.live,tag:e.tagName.toLowerCase(),text:(e.innerText||e.value||e.getAttribute('aria-label')||'').trim().slice(0,200),href:e.href||'',x:b.x,y:b.y,w:b.w,h:b.h})});
B.dom(JSON.stringify({url:location.href,title:document.title,items:a}))};
function st(){var v=document.querySelector('video'),c=document.querySelector('.slim-owner-channel-name,#owner #channel-name a');P.report(JSON.stringify(v?{playing:!v.paused&&!v.ended,paused:v.paused,title:document.title.replace(/ - YouTube$/,''),channel:c?c.textContent.trim():'',positionMs:Math.round(v.currentTime*1000),durationMs:Math.round((v.duration||0)*1000)}:{}))}
function au(){var v=document.querySelector('video');if(!v||seen.has(v))return;seen.add(v);ac=ac||new AudioContext({sampleRate:48000});ac.resume();
var s=ac.createMediaElementSource(v),p=ac.createScriptProcessor(1024,2,2);s.connect(p);p.connect(ac.destination);
p.onaudioprocess=function(e){var L=e.inputBuffer.getChannelData(0),R=e.inputBuffer.getChannelData(1),o=new Int16Array(L.length*2);
for(var i=0;i<L.length;i++){o[2*i]=Math.max(-1,Math.min(1,L[i]))*32767;o[2*i+1]=Math.max(-1,Math.min(1,R[i]))*32767}
var u=new Uint8Array(o.buffer),t='';for(var j=0;j<u.length;j+=4096)t+=String.fromCharCode.apply(null,u.subarray(j,j+4096));B.audio(btoa(t))}}
['play','pause','ended','durationchange','emptied'].forEach(function(t){document.addEventListener(t,st,true)});
document.addEventListener('play',au,true);
document.addEventListener('timeupdate',function(){var t=Date.now();if(t-last>1000){last=t;st()}},true);
new MutationObserver(function(){clearTimeout(mt);mt=setTimeout(window.__liveSnap,1000)}).observe(document.documentElement,{childList:true,subtree:true});
st();window.__liveSnap()})()"""

/**
 * One live session: the relay link to the server, the page on a virtual display streamed by a
 * [NativeStreamer] (none with cfg.noStream), remote input and player control, and the car-away pause.
 */
class LiveSession(
    private val context: Context,
    private val cfg: LiveConfig,
    private val main: Handler,
    private val onStop: (String) -> Unit,
    private val onIdle: (Boolean) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    /**
     * A read timeout of 0 turns the timeout off for the long-lived relay socket; the 20-second
     * pings check the link instead.
     */
    private val http = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS).build()
    /**
     * Read and written from OkHttp's threads and from the main thread, hence volatile.
     */
    @Volatile private var ws: WebSocket? = null
    @Volatile private var stopped = false
    /**
     * Null with cfg.noStream; the display then has no surface and the tick counts 0 open cars.
     */
    private var ns: NativeStreamer? = null
    private var display: VirtualDisplay? = null
    private var presentation: Presentation? = null
    private var webView: WebView? = null
    private var probe: TcpProbe? = null
    /**
     * The last reported state, so that onIdle and onStatus fire only when it changes.
     */
    private var streaming = false
    internal val presence = CarPresence()
    /** True while the session itself drives MirrorPlayer, so that is not taken for a user control. */
    private var acting = false

    /**
     * Runs every second on main. It checks whether any car has the stream open, reports only a
     * change, then runs the presence step, and stops rescheduling once the session is stopped.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (stopped) return
            val open = (ns?.openCars() ?: 0) > 0
            if (open != streaming) {
                streaming = open
                onIdle(open)
                onStatus(if (open) "streaming" else "ready")
            }
            presenceStep()
            main.postDelayed(this, 1000)
        }
    }
    /**
     * Posted once in start when cfg.durationMs is positive, and removed in stop.
     */
    private val timeUp = Runnable { if (!stopped) onStop("duration reached") }

    fun start() {
        onStatus("starting")
        // The streamer's outgoing messages go over the relay socket when one exists and are
        // dropped while ws is null. Presence beats are moved to main and stamped with the current
        // uptime.
        if (!cfg.noStream) ns = NativeStreamer(context, cfg) { o -> ws?.send(o.toString()) }.also {
            it.onPresence = { id, here -> main.post { presence.beat(id, here, SystemClock.uptimeMillis()) } }
        }
        val dm = context.getSystemService(DisplayManager::class.java)
        // With no streamer the surface is null, so the page renders nowhere.
        val vd = dm.createVirtualDisplay("live", cfg.width, cfg.height, cfg.dpi, ns?.surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY)
        display = vd
        // The Presentation shows the WebView on the virtual display instead of the phone's screen.
        val p = Presentation(context, vd.display)
        val wv = WebView(p.context)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start its video without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            if (cfg.ua == "desktop") userAgentString = DESKTOP_UA
        }
        wv.addJavascriptInterface(Bridge(), "__liveBridge")
        wv.webViewClient = object : WebViewClient() {
            // Injected after every page load; the script's own __liveOn guard makes a second
            // injection into the same document do nothing.
            override fun onPageFinished(view: WebView, url: String?) { view.evaluateJavascript(PAGE_JS, null) }
        }
        p.setContentView(wv)
        p.show()
        presentation = p; webView = wv
        InputInjector.attach(wv, cfg.width, cfg.height, main)
        MirrorPlayer.attach(wv, main)
        // Controls issued while acting is set are the session's own; any other control counts as
        // the user's and is posted to presence.
        MirrorPlayer.onControl = { if (!acting) main.post { presence.userControl() } }
        // Joins the locale query with "&" when the URL already has a query, otherwise with "?";
        // for example, a URL ending in "?v=x" gets "&".
        val sep = if (cfg.url.contains('?')) "&" else "?"
        wv.loadUrl(cfg.url + sep + YtLocale.query(context),
            mapOf("Accept-Language" to YtLocale.acceptLanguage(context)))
        // A probe that fails to open is logged and left null, and the session goes on without it.
        if (cfg.direct) probe = try { TcpProbe() } catch (e: Exception) {
            Log.w(TAG, "probe: ${e.message}"); null
        }
        // Without a token no relay is opened and the session stays local.
        if (cfg.token != null) connect() else onStatus("ready (no relay)")
        if (cfg.durationMs > 0) main.postDelayed(timeUp, cfg.durationMs)
        main.postDelayed(tick, 1000)
    }

    private fun connect() {
        onStatus("connecting")
        val req = Request.Builder().url("${cfg.server}/api/live/ws")
            .header("Authorization", "Bearer ${cfg.token}").build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not a JSON object is ignored.
                val o = try { JSONObject(text) } catch (_: Exception) { return }
                when (o.optString("type")) {
                    "joined" -> { cfg.iceServersJson = o.optJSONArray("iceServers"); main.post { onStatus("ready") } }
                    "car-gone" -> main.post { presence.gone(o.optString("id"), SystemClock.uptimeMillis()) }
                }
                // Every parsed message, including joined and car-gone, also reaches the streamer,
                // after cfg has taken the ICE servers from a joined message.
                ns?.onCarMessage(o)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (stopped) return
                // A 401 on the handshake means the token was refused: it is cleared if still
                // current and the session stops instead of retrying.
                if (response?.code == 401) {
                    Log.e(TAG, "relay refused the token")
                    CaptureService.clearTokenIf(context, cfg.server, cfg.token)
                    main.post { if (!stopped) onStop("token refused") }
                    return
                }
                Log.w(TAG, "relay lost: ${t.message}")
                main.post { onStatus("relay lost, retrying") }
                // Any other failure retries after 5 seconds unless stop has run by then.
                main.postDelayed({ if (!stopped) connect() }, 5000)
            }

            // A close is handled as a failure, so it retries as well; after stop, the stopped
            // check ends it.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                onFailure(webSocket, java.io.IOException("closed $code $reason"), null)
        })
    }

    /** Acts on CarPresence: pause while every car is away, resume the held video when one is back. */
    private fun presenceStep() {
        val s = MirrorPlayer.state
        // The video key comes from the WebView's current URL, and "playing" requires both playing
        // and not paused.
        val a = presence.evaluate(SystemClock.uptimeMillis(), webView?.url?.let(::videoKey), s.playing && !s.paused)
        // Set around these calls so MirrorPlayer's onControl hook does not count them as user
        // controls; the finally clears it even when a call throws.
        acting = true
        try {
            when (a) {
                is CarPresence.Action.Pause -> {
                    MirrorPlayer.pause()
                    // A repeated pause is still sent but reported only the first time.
                    if (!a.repeat) onStatus("paused: car ${a.reason}")
                }
                CarPresence.Action.Resume -> MirrorPlayer.play()
                else -> {}
            }
        } finally { acting = false }
    }

    fun stop(reason: String) {
        if (stopped) return
        // Set first, so socket callbacks triggered by the close below neither retry nor stop
        // again.
        stopped = true
        Log.i(TAG, "live stop: $reason")
        main.removeCallbacks(tick); main.removeCallbacks(timeUp)
        ws?.close(1000, reason); ws = null
        probe?.close()
        // Detaches MirrorPlayer only while it still holds this session's WebView, so another
        // session's attachment stays in place.
        if (MirrorPlayer.webView === webView) MirrorPlayer.detach()
        InputInjector.detach()
        // Failures here are only logged, so the display, the streamer and the HTTP threads are
        // still released after them.
        try { webView?.destroy(); presentation?.dismiss() } catch (e: Exception) { Log.w(TAG, "page: ${e.message}") }
        display?.release()
        ns?.close()
        // Shuts down the dispatcher threads of this session's own client.
        http.dispatcher.executorService.shutdown()
    }

    /** The page's audio and DOM snapshots, called by PAGE_JS. */
    private inner class Bridge {
        /**
         * Called on the WebView's JavaScript thread. The page script sends base64 of interleaved
         * 16-bit stereo samples at 48 kHz, stamped with System.nanoTime when they arrive.
         */
        @JavascriptInterface
        fun audio(b64: String) { ns?.sendAudio(Base64.decode(b64, Base64.DEFAULT), System.nanoTime()) }

        /**
         * The page's element snapshot JSON is passed to the streamer unchanged.
         */
        @JavascriptInterface
        fun dom(json: String) { ns?.sendDom(json) }
    }
}
