/*
 * Keeps a live mirroring session running inside a foreground service and routes start, stop and
 * pair intents through onStartCommand. A stop tears everything down through stopAll. A pair claims
 * a code on the server from a worker thread and stores the returned token. A start builds a
 * LiveConfig from the intent extras and starts a LiveSession through startLive. Tokens and the
 * last server sit in the "live" SharedPreferences, which are moved to device-protected storage
 * after the first unlock; before that unlock, startLive waits for USER_UNLOCKED. The companion's
 * volatile flags are process-wide state read by the car hooks and the UI, and the finished flag
 * makes teardown run once per instance.
 */
package com.dorvinor.youtubesync.mirror

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.concurrent.thread

private const val TAG = "CaptureTest"

/**
 * Foreground service that keeps the live session running in standby and handles
 * the START / STOP / PAIR actions (also under their legacy names).
 *
 * - ACTION_PAIR: claims the pairing code on the server, stores token:<server> and exits
 *   unless the service is already running.
 */
class CaptureService : Service() {

    companion object {
        private const val TAG = "CaptureTest"

        const val ACTION_START = "com.dorvinor.youtubesync.mirror.START"
        const val LEGACY_ACTION_START = "com.dorvinor.capturetest.START"
        const val ACTION_STOP = "com.dorvinor.youtubesync.mirror.STOP"
        const val LEGACY_ACTION_STOP = "com.dorvinor.capturetest.STOP"
        const val ACTION_PAIR = "com.dorvinor.youtubesync.mirror.PAIR"
        const val LEGACY_ACTION_PAIR = "com.dorvinor.capturetest.PAIR"
        const val PREF_LAST_SERVER = "last_server"
        const val EXTRA_URL = "url"
        const val EXTRA_SECONDS = "duration"

        /**
         * Set once a start is accepted, and cleared by stopAll, by a start without a token, or by
         * a failed startForeground; the car hooks and CarNotice.handleLaunch read it to decide
         * whether to stop or start.
         */
        @Volatile var running = false
        /**
         * Called on the main thread by publish with each status string; lastStatus keeps the
         * latest one for a listener that attaches later.
         */
        @Volatile var statusListener: ((String) -> Unit)? = null
        /** chooses the foreground service types: an active session adds mediaPlayback. */
        @Volatile var streamingNow = false
        @Volatile var lastStatus = "idle"

        /** Lifecycle hooks invoked from onCreate / onDestroy. */
        @Volatile var onServiceCreated: ((CaptureService) -> Unit)? = null
        @Volatile var onServiceDestroyed: ((CaptureService) -> Unit)? = null

        /**
         * Process-wide, so a successful move is done once per process; a failed move leaves it
         * false and the next prefs() call tries again.
         */
        @Volatile private var prefsMigrated = false
        /**
         * Set by onCarLeft during a stream, consumed by the onIdle callback in startLive, and
         * cleared by onCarArrived and onDestroy.
         */
        @Volatile private var stopWhenIdle = false

        /**
         * One client shared by every pairing call, built on first use.
         */
        private val http by lazy { OkHttpClient() }

        /** the car is back: cancel a pending stop-when-idle. */
        @JvmStatic
        fun onCarArrived(c: android.content.Context) {
            // The car returning cancels a deferred stop; if the service already runs, the heads-up
            // prompts have nothing left to ask.
            stopWhenIdle = false
            if (running) com.dorvinor.youtubesync.mirror.CarNotice.clear(c)
        }

        /** the car left: stop now, or once streaming ends if a session is active. */
        @JvmStatic
        fun onCarLeft(c: android.content.Context) {
            // Both car prompts are dismissed whether or not the service runs.
            com.dorvinor.youtubesync.mirror.CarNotice.clear(c)
            if (running) {
                // Stopping mid-stream is deferred: the idle callback in startLive performs the
                // stop once streaming ends.
                if (streamingNow) {
                    // active session: stop when it goes idle
                    stopWhenIdle = true
                } else {
                    // Any failure to deliver the stop is swallowed, so this hook never throws.
                    try {
                        c.startService(Intent(c, CaptureService::class.java)
                            .setPackage(c.packageName).setAction(ACTION_STOP))
                    } catch (_: Throwable) {
                    }
                }
            }
        }

        /** Default server of the build: manifest meta-data `frunk_default_server`,
         *  otherwise the string resource of the same name. */
        @JvmStatic
        fun defaultServer(context: android.content.Context): String {
            // The meta-data value wins over the string resource; a failure in either lookup falls
            // through to the next source.
            try {
                val ai = context.packageManager.getApplicationInfo(
                    context.packageName, android.content.pm.PackageManager.GET_META_DATA)
                val v = ai.metaData?.getString("frunk_default_server")
                if (!v.isNullOrBlank()) return v.trim().trimEnd(*charArrayOf())
            } catch (_: Throwable) {
            }
            try {
                val id = context.resources.getIdentifier(
                    "frunk_default_server", "string", context.packageName)
                // getIdentifier returns 0 when the resource does not exist.
                if (id != 0) {
                    val v = context.getString(id).trim().trimEnd(*charArrayOf())
                    if (v.isNotBlank()) return v
                }
            } catch (_: Throwable) {
            }
            return if (context.packageName == "") "" else ""
        }

        /** `live` prefs live in device-protected storage so they can be read before the first unlock. */
        private fun deviceCtx(context: android.content.Context): android.content.Context =
            context.createDeviceProtectedStorageContext()

        /**
         * A blank server falls back to the default server, so a blank server and the default one
         * share a key; with default S, both give "token:S".
         */
        private fun tokenKey(context: android.content.Context, server: String): String =
            "token:" + server.ifBlank { defaultServer(context) }.trimEnd(*charArrayOf())

        /** true if a token is stored for `server` (same lookup as tokenFor). */
        @JvmStatic
        fun isPaired(context: android.content.Context, server: String = ""): Boolean =
            !tokenFor(context, server).isNullOrBlank()

        /** Token for `server`: device-protected copy first, then the credential-encrypted one once unlocked. */
        @JvmStatic
        fun tokenFor(context: android.content.Context, server: String = ""): String? {
            val key = tokenKey(context, server)
            val dev = deviceCtx(context).getSharedPreferences("live", Context.MODE_PRIVATE)
                .getString(key, null)
            // The device-protected copy is readable even before the first unlock, so it is checked
            // first.
            if (dev != null) return dev
            // Credential-encrypted prefs cannot be read before the first unlock, so the lookup
            // gives up there.
            if (!context.userUnlocked()) return null
            // not yet migrated: the token may still be in credential-encrypted storage
            return try {
                context.getSharedPreferences("live", Context.MODE_PRIVATE).getString(key, null)
            } catch (_: Throwable) {
                null
            }
        }

        /** Clears the token only if it is still `token`, so a newer pairing is kept. */
        @JvmStatic
        fun clearTokenIf(context: android.content.Context, server: String, token: String?) {
            if (token == null) return
            // A different stored token means a newer pairing happened, and that token is left in
            // place.
            if (tokenFor(context, server) != token) return
            clearToken(context, server)
        }

        /** Removes the token from both the device-protected and the credential-encrypted prefs. */
        @JvmStatic
        fun clearToken(context: android.content.Context, server: String = "") {
            val key = tokenKey(context, server)
            // Removed from both stores, since tokenFor reads the credential copy whenever the
            // device-protected one is missing.
            deviceCtx(context).getSharedPreferences("live", Context.MODE_PRIVATE)
                .edit().remove(key).apply()
            if (context.userUnlocked()) {
                try {
                    context.getSharedPreferences("live", Context.MODE_PRIVATE)
                        .edit().remove(key).apply()
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Main-thread handler used for status callbacks, restarts after pairing and the final
     * stopSelf.
     */
    private val main = Handler(Looper.getMainLooper())
    private var live: LiveSession? = null
    /**
     * Set only by stopAll; onStartCommand rechecks it after startForegroundNow because a failure
     * there calls stopAll.
     */
    @Volatile private var finished = false
    /** last Intent used to start the live session, reused when restarting after a re-pair. */
    private var lastLiveIntent: Intent? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The "capture" channel must exist before startForegroundNow builds a notification on it;
        // re-creating an existing channel only updates its name and description.
        val ch = NotificationChannel("capture", getString(R.string.mirror_channel_name),
            NotificationManager.IMPORTANCE_LOW)
        ch.description = getString(R.string.mirror_channel_desc)
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        onServiceCreated?.invoke(this)
    }

    /** notification icon from the app's drawables, falling back to a system icon. */
    private val iconRes: Int by lazy {
        // getIdentifier returns 0 when the app has no such drawable.
        val res = resources.getIdentifier("ic_notification", "drawable", packageName)
        if (res != 0) res else android.R.drawable.ic_media_play
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        if (action == ACTION_STOP || action == LEGACY_ACTION_STOP) {
            // not running: go foreground first so the service can be stopped cleanly
            if (!running) {
                startForegroundNow(false)
            }
            // A running service gets the full teardown; otherwise only the notification is removed
            // and the service stops.
            if (running) stopAll("stop pressed") else { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
            return START_NOT_STICKY
        }

        if (action == ACTION_PAIR || action == LEGACY_ACTION_PAIR) {
            startForegroundNow(false)
            // The action matched a non-null constant, so intent is non-null here.
            pair(intent!!)
            return START_NOT_STICKY
        }

        // an explicit START with a server while running restarts the live session
        if (running && (action == ACTION_START || action == LEGACY_ACTION_START)
                && intent!!.hasExtra("server")) {
            // The old session is stopped before the new one is created, so two sessions never run
            // at once.
            Log.i(TAG, "explicit START while running: restarting live session")
            startForegroundNow(streamingNow)
            // startForegroundNow calls stopAll when it fails, which sets finished.
            if (finished) return START_NOT_STICKY
            try {
                live?.stop("restart")
            } catch (e: Throwable) {
                Log.w(TAG, "live stop: ${e.message}")
            }
            live = null
            startLive(intent)
            return START_STICKY
        }

        // A duplicate start only re-posts the notification, keeping the current foreground type.
        if (running) {
            Log.w(TAG, "start ignored: already running")
            startForegroundNow(streamingNow)
            if (finished) return START_NOT_STICKY
            return START_STICKY
        }
        // running is set before going foreground, so a startForeground failure is routed through
        // stopAll.
        running = true
        finished = false
        startForegroundNow(false)
        if (finished) return START_NOT_STICKY
        startLive(intent)
        return START_STICKY
    }

    private fun prefs(): SharedPreferences {
        // Always returns the device-protected prefs; the move only copies the credential file
        // there once the user has unlocked.
        val dev = Companion.deviceCtx(this)
        // after the first unlock, move `live` from credential storage to device-protected storage
        if (!prefsMigrated && userUnlocked()) {
            try {
                dev.moveSharedPreferencesFrom(this, "live")
                prefsMigrated = true
                Log.i(TAG, "migrated SharedPreferences 'live' to device-protected storage")
            } catch (e: Throwable) {
                Log.w(TAG, "moveSharedPreferencesFrom failed: ${e.message}")
            }
        }
        return dev.getSharedPreferences("live", MODE_PRIVATE)
    }

    /** receiver waiting for the first unlock before starting the live standby. */
    private var unlockReceiver: BroadcastReceiver? = null

    private fun registerUnlockReceiver() {
        // At most one unlock receiver is registered at a time.
        if (unlockReceiver != null) return
        val filter = IntentFilter(Intent.ACTION_USER_UNLOCKED)
        val rx = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                Log.i(TAG, "device unlocked -> migrating prefs and starting live standby")
                try {
                    // One-shot: the receiver removes itself before starting the session.
                    unregisterReceiver(this)
                } catch (_: Throwable) {
                }
                unlockReceiver = null
                // With a null intent, serverOf uses the stored or default server and every config
                // extra takes its default.
                startLive(null)
            }
        }
        try {
            // From API 33, a receiver registered at runtime must declare whether it is exported.
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(rx, filter, Context.RECEIVER_NOT_EXPORTED)
            else
                registerReceiver(rx, filter)
            unlockReceiver = rx
        } catch (e: Throwable) {
            Log.w(TAG, "registerUnlockReceiver failed: ${e.message}")
        }
    }

    private fun serverOf(intent: Intent?): String {
        val raw = intent?.getStringExtra("server")?.takeIf { it.isNotBlank() }
        val last = prefs().getString(PREF_LAST_SERVER, null)
        // The explicit extra, the last stored server and the build default are passed to
        // ServerResolver, which picks the server.
        val server = ServerResolver.resolve(raw, last, defaultServer(this))
        // an explicit server is remembered for later starts
        if (raw != null) prefs().edit().putString(PREF_LAST_SERVER, server).apply()
        return server
    }

    /** Claims the pairing code from the intent on the server and stores the returned token. */
    private fun pair(intent: Intent) {
        val server = serverOf(intent)
        val code = intent.getStringExtra("code") ?: ""
        val name = intent.getStringExtra("name") ?: Build.MODEL
        // OkHttp's execute blocks, so the claim runs off the main thread.
        thread(name = "capture-pair") {
            try {
                val body = JSONObject().put("code", code).put("name", name).toString()
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder().url("$server/api/live/pair/claim").post(body).build()
                // use closes the response whether the body was read or not.
                http.newCall(req).execute().use { resp ->
                    val b = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        Log.e(TAG, "PAIR FAILED http=${resp.code}")
                        publish("PAIR_FAILED: http ${resp.code}")
                    } else {
                        val json = JSONObject(b)
                        // commit writes synchronously, so the token is stored under the same
                        // "token:<server>" key that startLive reads before the restart is posted.
                        prefs().edit().putString("token:$server", json.getString("token")).commit()
                        Log.i(TAG, "PAIRED user=${json.opt("user")} server=$server name=$name")
                        publish("PAIRED")
                        // a running session picks up the new token
                        main.post { restartLiveWithNewToken(server) }
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "PAIR FAILED: ${e.message}", e)
                publish("PAIR_FAILED: ${e.message}")
            }
            // Runs after success or failure: a service started only to pair stops itself, while a
            // running one stays up.
            main.post { if (!running) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() } }
        }
    }

    /** Restarts the running live session after a successful pairing. Runs on main. */
    private fun restartLiveWithNewToken(server: String) {
        // Nothing to restart once stopped or torn down.
        if (!running || finished) return
        Log.i(TAG, "re-paired while running: restarting the live session with the new token")
        try {
            live?.stop("re-paired")
        } catch (e: Throwable) {
            Log.w(TAG, "live stop: ${e.message}")
        }
        live = null
        val last = lastLiveIntent
        // The last start's extras are reused with the server overridden; after an unlock-triggered
        // start there is no last intent, so only the server extra is set.
        val intent = (if (last != null) Intent(last) else Intent()).putExtra("server", server)
        startLive(intent)
    }

    private fun startLive(intent: Intent?) {
        // A copy, so later changes to the caller's intent do not reach the restart.
        lastLiveIntent = if (intent != null) Intent(intent) else null

        // before the first unlock the prefs cannot be read: wait for USER_UNLOCKED
        if (!userUnlocked()) {
            Log.i(TAG, "device locked, waiting for user unlock before starting live standby")
            publish("device locked - waiting for unlock")
            registerUnlockReceiver()
            return
        }

        val server = serverOf(intent)
        val token = prefs().getString("token:$server", null)
        // no_stream runs without a token
        val noStream = intent?.getBooleanExtra("no_stream", false) ?: false
        // A missing token ends the start here unless no_stream is set, in which case the config
        // carries a null token.
        if (token == null && !noStream) {
            Log.e(TAG, "not paired with $server: run the PAIR action first")
            publish("not paired")
            // running is cleared first, so onDestroy's stopAll sees a stopped service.
            running = false
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return
        }

        val bitrate0 = intent?.getIntExtra("bitrate", 8_000_000) ?: 8_000_000
        // values below 100000 are taken as kbps and converted to bps
        val bitrate = if (bitrate0 < 100_000) bitrate0 * 1000 else bitrate0
        // fps is clamped, so 120 becomes 60 and 0 becomes 1; duration is seconds turned into ms,
        // so 30 gives 30000.
        val cfg = LiveConfig(
            server = server, token = token,
            url = intent?.getStringExtra("url") ?: "https://m.youtube.com/",
            width = intent?.getIntExtra("width", 1440) ?: 1440,
            height = intent?.getIntExtra("height", 1080) ?: 1080,
            fps = (intent?.getIntExtra("fps", 30) ?: 30).coerceIn(1, 60),
            bitrate = bitrate,
            durationMs = (intent?.getIntExtra("duration", 0) ?: 0) * 1000L,
            dpi = intent?.getIntExtra("dpi", 320) ?: 320,
            noStream = noStream,
            debug = intent?.getBooleanExtra("debug", false) ?: false,
            direct = intent?.getBooleanExtra("direct", true) ?: true,
            ua = intent?.getStringExtra("") ?: "mobile")
        try {
            // The session reports back through these callbacks: onStop tears the service down,
            // onIdle reports whether it streams, and onStatus goes to publish.
            live = LiveSession(
                context = this, cfg = cfg, main = main,
                onStop = { r -> stopAll(r) },
                onIdle = { streaming ->
                    if (!streaming && stopWhenIdle) {
                        // the car left during streaming: stop now that it is idle
                        stopWhenIdle = false
                        stopAll("")
                    } else {
                        // While the car is present, the idle state only switches the foreground
                        // type between standby and streaming.
                        startForegroundNow(streaming)
                    }
                },
                onStatus = { s -> publish(s) })
            // A failure in start is caught below and ends the service through stopAll.
            live!!.start()
        } catch (e: Throwable) {
            Log.e(TAG, "live start failed: ${e.message}", e)
            publish("FAILED: ${e.message}")
            stopAll("live start failed")
        }
    }

    /** Posts the foreground notification ("ready" or "streaming") with a Stop action.
     *  streaming == true adds the mediaPlayback type on API 34+. */
    private fun startForegroundNow(streaming: Boolean = false) {
        // Recorded so later starts re-post the notification with the same type.
        streamingNow = streaming
        val text = getString(
            if (streaming) R.string.mirror_notif_streaming else R.string.mirror_notif_ready)
        // No launch intent leaves the notification without a tap action.
        val openApp = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // Request code 1 keeps the stop PendingIntent apart from the content intent's code 0.
        val stopAction = Notification.Action.Builder(null,
            getString(R.string.mirror_notif_stop),
            PendingIntent.getService(this, 1,
                Intent(this, CaptureService::class.java)
                    .setAction(ACTION_STOP).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        val n = Notification.Builder(this, "capture")
            .setContentTitle("Frunk TV")
            .setContentText(text)
            .setSmallIcon(iconRes)
            .setOngoing(true)
            .setContentIntent(openApp)
            .addAction(stopAction)
            .build()
        try {
            // From API 34, standby uses connectedDevice only and streaming adds mediaPlayback.
            if (Build.VERSION.SDK_INT >= 34) {
                if (streaming) {
                    try {
                        startForeground(1, n,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                        Log.i(TAG, "foreground type: connectedDevice|mediaPlayback")
                    } catch (e: Throwable) {
                        // mediaPlayback refused: fall back to connectedDevice only
                        Log.w(TAG, "mediaPlayback refused (${e.message}), fallback to connectedDevice")
                        startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                    }
                } else {
                    startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                    Log.i(TAG, "foreground type: connectedDevice (standby)")
                }
            } else {
                // Below API 34, mediaPlayback is used for both standby and streaming.
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                Log.i(TAG, "foreground type: mediaPlayback")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "startForeground failed: ${e.message}", e)
            publish("FAILED: startForeground ${e.message}")
            // A running service goes through the full teardown; otherwise it just stops itself.
            if (running) {
                stopAll("startForeground failed")
            } else {
                running = false; stopSelf()
            }
        }
    }

    private fun stopAll(reason: String) {
        // Idempotent: later calls, including the one from onDestroy, return at once.
        if (finished) return
        finished = true
        Log.i(TAG, "stopping: $reason")
        // A session still waiting for the first unlock drops its receiver here.
        unlockReceiver?.let { try { unregisterReceiver(it) } catch (_: Throwable) { } }
        unlockReceiver = null
        try { live?.stop(reason) } catch (e: Throwable) { Log.e(TAG, "live stop: ${e.message}") }
        live = null
        running = false
        // Posted so the service is stopped on the main thread whichever thread called stopAll.
        main.post {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun publish(s: String) {
        // lastStatus changes at once on the calling thread, while the listener is invoked later on
        // main.
        lastStatus = s
        main.post { statusListener?.invoke(s) }
    }

    override fun onDestroy() {
        // The companion flags outlive the instance, so they are reset for the next service.
        streamingNow = false
        stopWhenIdle = false
        // Covers a destroy that did not come through stopAll.
        if (!finished) stopAll("onDestroy")
        super.onDestroy()
        // The destroyed hook runs only after the service's own teardown.
        onServiceDestroyed?.invoke(this)
    }
}
