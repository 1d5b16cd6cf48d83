/*
 * Checks StoreMediaSession while CaptureService runs. MirrorPlayer is attached to a WebView, and
 * the service is created. A JSON state passed to MirrorPlayer.report then activates the session
 * and fills in its playback state and metadata. Media-button and seek calls go straight to the
 * session's callback, and their effect is read back from the controller's state and the JavaScript
 * last evaluated on the page. Reflection reaches the private session and the compat session's
 * internal implementation. Destroying the service must leave no session.
 */
package com.dorvinor.mirror

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.webkit.WebView
import com.dorvinor.youtubesync.mirror.CaptureService
import com.dorvinor.youtubesync.mirror.MirrorPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** StoreMediaSession while CaptureService runs: media keys and transport controls drive MirrorPlayer, whose state it mirrors. */
@RunWith(RobolectricTestRunner::class)
class MediaKeysTest {
    /**
     * StoreMediaSession is an object, so its private mediaSession field is read with the singleton
     * itself as receiver; null means no session exists.
     */
    private fun session() = StoreMediaSession::class.java.getDeclaredField("mediaSession")
        .apply { isAccessible = true }.get(StoreMediaSession) as MediaSessionCompat?

    private fun impl() = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session())!!

    /** The metadata last set on the session (Robolectric's framework controller doesn't carry it). */
    private fun metadata() = generateSequence<Class<*>>(impl().javaClass) { it.superclass }
        .firstNotNullOf { runCatching { it.getDeclaredField("mMetadata") }.getOrNull() }
        .apply { isAccessible = true }.get(impl()) as MediaMetadataCompat

    /** The session's callback, as the system would call it (Robolectric's framework session doesn't route keys). */
    private fun callback() = impl().javaClass.getMethod("getCallback").invoke(impl()) as MediaSessionCompat.Callback

    @Test fun mediaKeysDriveThePlayerWhileCaptureServiceRuns() {
        val page = WebView(RuntimeEnvironment.getApplication())
        MirrorPlayer.attach(page, Handler(Looper.getMainLooper()))
        val service = Robolectric.buildService(CaptureService::class.java).create()
        val controller = session()!!.controller
        // Creating the service builds the session but leaves it inactive until the player reports
        // a state.
        assertFalse(session()!!.isActive)

        // One report carries both halves: "playing" becomes STATE_PLAYING, title and channel
        // become title and artist, and durationMs becomes the duration of 90000.
        MirrorPlayer.report("""{"playing":true,"title":"Song","channel":"Band","positionMs":1000,"durationMs":90000}""")
        assertTrue(session()!!.isActive)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.playbackState.state)
        assertEquals("Song", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Band", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals(90000, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION))

        // Only an ACTION_DOWN key is sent; true from the callback means the key was taken. The
        // looper is then idled so that work posted to the main handler runs before the checks.
        assertTrue(callback().onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.playbackState.state)
        // The pause shows both in the session state and in a toggle script evaluated on the page.
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("v.paused?v.play():v.pause()"))
        // 90 500 ms reaches the page as 90.5 seconds, even though it lies past the reported 90 000
        // ms duration.
        callback().onSeekTo(90_500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("v.currentTime=90.5"))

        // Destroying the service releases the session; detach undoes attach, so MirrorPlayer holds
        // no page after the test.
        service.destroy()
        assertNull(session())
        MirrorPlayer.detach()
    }
}
