/*
 * Connects MirrorPlayer to an Android MediaSessionCompat. Media buttons and system transport
 * controls drive the player, and the system sees the player's playback state and metadata. init
 * hooks CaptureService creation and destruction to start and stop. start builds a session owned by
 * that service, registers a player listener and pushes the current state at once. Every later
 * player update goes through updateFromPlayerState, which toggles session activity, republishes
 * the PlaybackStateCompat and rewrites metadata only when it changed. Session commands publish the
 * expected paused or playing state first, then call MirrorPlayer, so controllers update before the
 * player reports back.
 */
package com.dorvinor.mirror

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import com.dorvinor.youtubesync.mirror.CaptureService
import com.dorvinor.youtubesync.mirror.MirrorPlayer
import com.dorvinor.youtubesync.mirror.MirrorPlayerListener
import com.dorvinor.youtubesync.mirror.MirrorPlayerState

object StoreMediaSession {
    private const val TAG = "StoreMediaSession"

    private const val SESSION_TAG = "FrunkStoreMediaSession"

    /**
     * Non-null only between start and stop; publishPlaybackState and updateFromPlayerState return
     * early while it is null.
     */
    @Volatile private var mediaSession: MediaSessionCompat? = null
    @Volatile private var currentService: CaptureService? = null

    /**
     * The last metadata written to the session, used to skip redundant setMetadata calls. After
     * stop these are null and -1, so the first update after a start always writes metadata because
     * a title string never equals null.
     */
    private var lastTitle: String? = null
    private var lastChannel: String? = null
    private var lastDurationMs: Long = -1L

    /**
     * Kept in a field so the same instance can be passed to removeListener in stop.
     */
    private val playerListener = MirrorPlayerListener { state ->
        updateFromPlayerState(state)
    }

    fun init(app: Application) {
        // Ties the session's lifetime to CaptureService: each created service starts a session
        // bound to it, and destruction releases it.
        CaptureService.onServiceCreated = { service -> start(service) }
        CaptureService.onServiceDestroyed = { stop() }
    }

    fun start(service: CaptureService) {
        // Calling start again for the same service while its session lives does nothing; a
        // different service replaces the old session.
        if (mediaSession != null && currentService == service) {
            return
        }

        // Tears down any previous session first, so its listener is removed and it is released
        // before a second session and listener are added.
        stop()

        currentService = service
        Log.i(TAG, "Starting MediaSession for CaptureService")

        val session = MediaSessionCompat(service, SESSION_TAG)

        session.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )

        session.setCallback(object : MediaSessionCompat.Callback() {
            override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                val ke = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                // Only the first ACTION_DOWN of a press acts; key-ups and auto-repeats fall
                // through to the superclass handling below.
                if (ke != null && ke.action == KeyEvent.ACTION_DOWN && ke.repeatCount == 0) {
                    Log.i(TAG, "Media key: ${KeyEvent.keyCodeToString(ke.keyCode)}")
                    when (ke.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                            // The paused state is published before the player is told, so
                            // controllers show it without waiting for the listener round trip.
                            publishPlaybackState(true)
                            MirrorPlayer.pause()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_PLAY -> {
                            publishPlaybackState(false)
                            MirrorPlayer.play()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                        KeyEvent.KEYCODE_HEADSETHOOK -> {
                            // Publish the state the toggle is about to produce.
                            val paused = MirrorPlayer.state.playing && !MirrorPlayer.state.paused
                            // Example: playing=true and paused=false gives paused=true, which is
                            // the state after toggling. Stopped or already paused gives false, so
                            // playing is published.
                            publishPlaybackState(paused)
                            MirrorPlayer.playPause()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_STOP -> {
                            // Stop only pauses; the session and its service stay alive.
                            publishPlaybackState(true)
                            MirrorPlayer.pause()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_NEXT -> {
                            MirrorPlayer.next()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                            MirrorPlayer.previous()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                            // seekBy is called with seconds, so this jumps 10 s; rewind below
                            // passes -10.
                            MirrorPlayer.seekBy(10.0)
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_REWIND -> {
                            MirrorPlayer.seekBy(-10.0)
                            return true
                        }
                    }
                }
                // Unhandled keys and events go to the default MediaSessionCompat handling, which
                // can still dispatch to the transport callbacks below.
                return super.onMediaButtonEvent(mediaButtonEvent)
            }

            override fun onPlay() {
                Log.i(TAG, "onPlay")
                publishPlaybackState(false)
                MirrorPlayer.play()
            }

            override fun onPause() {
                Log.i(TAG, "onPause")
                publishPlaybackState(true)
                MirrorPlayer.pause()
            }

            override fun onSkipToNext() {
                Log.i(TAG, "onSkipToNext")
                MirrorPlayer.next()
            }

            override fun onSkipToPrevious() {
                Log.i(TAG, "onSkipToPrevious")
                MirrorPlayer.previous()
            }

            override fun onFastForward() {
                Log.i(TAG, "onFastForward")
                MirrorPlayer.seekBy(10.0)
            }

            override fun onRewind() {
                Log.i(TAG, "onRewind")
                MirrorPlayer.seekBy(-10.0)
            }

            override fun onSeekTo(pos: Long) {
                Log.i(TAG, "onSeekTo pos=$pos")
                // The session reports milliseconds and seekTo is called with seconds, e.g. 90500
                // becomes 90.5.
                MirrorPlayer.seekTo(pos / 1000.0)
            }

            override fun onStop() {
                Log.i(TAG, "onStop")
                publishPlaybackState(true)
                MirrorPlayer.pause()
            }
        })

        // The session starts inactive; updateFromPlayerState activates it once there is something
        // to show.
        session.isActive = false
        mediaSession = session

        // The listener is added only after mediaSession is assigned, so the immediate update below
        // has a session to write to.
        MirrorPlayer.addListener(playerListener)
        updateFromPlayerState(MirrorPlayer.state)
    }

    fun stop() {
        Log.i(TAG, "Stopping MediaSession")
        // Resets every field, so the next start rebuilds the session and republishes metadata from
        // scratch.
        MirrorPlayer.removeListener(playerListener)

        mediaSession?.apply {
            isActive = false
            release()
        }
        mediaSession = null

        currentService = null
        lastTitle = null
        lastChannel = null
        lastDurationMs = -1L
    }

    /**
     * positionMs defaults to the player's current position. It is sent with the elapsedRealtime
     * timestamp and a speed, so controllers can extrapolate progress: speed 1.0 advances with the
     * clock, and 0.0 freezes it.
     */
    private fun publishPlaybackState(
        paused: Boolean,
        positionMs: Long = MirrorPlayer.state.positionMs
    ) {
        val session = mediaSession ?: return

        // Every publish advertises the same action set, whether the state is paused or playing.
        val SUPPORTED_ACTIONS =
            PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_FAST_FORWARD or
            PlaybackStateCompat.ACTION_REWIND or
            PlaybackStateCompat.ACTION_SEEK_TO

        val state = if (paused) {
            PlaybackStateCompat.STATE_PAUSED
        } else {
            PlaybackStateCompat.STATE_PLAYING
        }
        val speed = if (paused) 0.0f else 1.0f

        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(SUPPORTED_ACTIONS)
                .setState(state, positionMs, speed, SystemClock.elapsedRealtime())
                .build()
        )
    }

    private fun updateFromPlayerState(state: MirrorPlayerState) {
        val session = mediaSession ?: return

        // The session is active while playing, or when not paused and a title is loaded. Example:
        // paused with a title is inactive; not playing and not paused with title "x" is active.
        val activeNow = state.playing || (!state.paused && state.title.isNotBlank())
        if (activeNow != session.isActive) session.isActive = activeNow

        // Reported as paused whenever the player is paused or not playing at all.
        publishPlaybackState(state.paused || !state.playing, state.positionMs)

        if (state.title != lastTitle ||
            state.channel != lastChannel ||
            state.durationMs != lastDurationMs) {
            lastTitle = state.title
            lastChannel = state.channel
            lastDurationMs = state.durationMs
            session.setMetadata(
                MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, state.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, state.channel)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, state.channel)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, state.durationMs)
                    .build()
            )
        }
    }
}
