/*
 * Tests update prompting in two layers. UpdateLogicTest calls the pure UpdateLogic functions with
 * plain numbers: what to offer, when to prompt again, and when to show what's new. UpdateTest runs
 * AppUpdate from OnboardingActivity and from CaptureService against StandIn's latest-app data, and
 * reads dialogs and notifications from Robolectric's shadows. restartApp clears AppUpdate's
 * showing field, so no dialog is tracked from an earlier test.
 */
package com.dorvinor.mirror

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvinor.youtubesync.mirror.CaptureService
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog
import stubs.StandIn

class UpdateLogicTest {
    @Test fun offersANewerTestApkOrForPlayInstallsOnlyANewerPlayBuild() {
        // With a null installer, installed 1011 is offered the newer 1012 together with its path
        // "/test".
        assertEquals(UpdateLogic.Offer(1012, "/test"), UpdateLogic.offer(1011, null, 1012, "/test", 0))
        // The same newer build with path "/other" is not offered.
        assertNull(UpdateLogic.offer(1011, null, 1012, "/other", 0))
        // Another installer with no newer third-argument build gets nothing, even though the last
        // argument is 2000.
        assertNull(UpdateLogic.offer(1011, "org.example.store", 1011, "/test", 2000))
        // A Play install ignores the third-argument 2000 and is offered the last argument's 1012,
        // with no path.
        assertEquals(UpdateLogic.Offer(1012, null), UpdateLogic.offer(1011, UpdateLogic.PLAY_INSTALLER, 2000, "/test", 1012))
        // A Play build equal to the installed 1011 is not newer, so nothing is offered.
        assertNull(UpdateLogic.offer(1011, UpdateLogic.PLAY_INSTALLER, 2000, "/test", 1011))
    }

    @Test fun promptsEachNewVersionThenOncePerDayOrWhenTheClockWentBack() {
        val now = 10 * UpdateLogic.REPROMPT_MS
        // A version different from the one last prompted always prompts.
        assertTrue(UpdateLogic.shouldPrompt(1013, 1012, now, now))
        // For the same version, a last prompt one millisecond short of REPROMPT_MS ago stays
        // quiet, while exactly REPROMPT_MS ago prompts. A last prompt later than now means the
        // clock went back, so it prompts too.
        assertFalse(UpdateLogic.shouldPrompt(1012, 1012, now - UpdateLogic.REPROMPT_MS + 1, now))
        assertTrue(UpdateLogic.shouldPrompt(1012, 1012, now - UpdateLogic.REPROMPT_MS, now))
        assertTrue(UpdateLogic.shouldPrompt(1012, 1012, now + 1, now))
    }

    @Test fun whatsNewShowsAfterAnUpdateNotAFreshInstall() {
        // With second argument 0, equal install and update times (5, 5) mean a fresh install,
        // while a later update time (9) shows what's new. An older seen version (1010) also shows
        // it, and one equal to the current 1011 does not.
        assertFalse(UpdateLogic.shouldShowWhatsNew(1011, 0, 5, 5))
        assertTrue(UpdateLogic.shouldShowWhatsNew(1011, 0, 5, 9))
        assertTrue(UpdateLogic.shouldShowWhatsNew(1011, 1010, 5, 5))
        assertFalse(UpdateLogic.shouldShowWhatsNew(1011, 1011, 5, 9))
    }
}

/** AppUpdate from the launcher and from CaptureService's start, against the stand-in's latest-app data. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun shownDialog(): AlertDialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?
    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test fun whatsNewOnceAfterAnUpdateThenTheNewerBuildSnoozedForADay() {
        StandIn.ensureUp()
        restartApp()
        // The install and update times differ, so this launch counts as coming after an update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            firstInstallTime = 1_000; lastUpdateTime = 2_000
        }
        Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        await { shownDialog() != null }
        val whatsNew = shownDialog()!!
        // What's new starts with the first whats_new_items entry after a bullet.
        assertTrue(message(whatsNew).startsWith("•  " + app.resources.getStringArray(R.array.whats_new_items)[0]))
        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The update dialog follows only after what's new is closed.
        await { shownDialog().let { it != null && it !== whatsNew } }
        val update = shownDialog()!!
        // The message names 1012 as available over the installed 1011, then lists bullets.
        assertTrue(message(update).startsWith(app.getString(R.string.update_message, 1012, 1011) + "\n\n•  "))
        update.dismiss()

        // A second launch within a day must show nothing. Looper time and real time are both
        // advanced so that any server reply and its posted steps have run before the check.
        Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shownDialog())
    }

    @Test fun theUpdateNotificationFollowsTenSecondsAfterCaptureServiceComesUp() {
        StandIn.ensureUp()
        restartApp()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildService(CaptureService::class.java).create()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Nine seconds of looper time are not enough: nothing has been posted on the app_update
        // channel yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(nm.allNotifications.none { it.channelId == "app_update" })
        // After ten seconds, the notice titled update_title appears.
        await { nm.allNotifications.any { it.extras.getString("android.title") == app.getString(R.string.update_title) } }
    }
}
