package com.dorvinor.youtubesync.mirror

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

/**
 * Heads-up notifications for car-side prompts that need a tap on the phone.
 */
object CarNotice {
    const val EXTRA_START_STANDBY = "frunk_start_standby"

    private const val CHANNEL = "car_prompt"
    private const val ID_START = 4101
    private const val ID_SIGN_IN = 4102

    /**
     * The notification launches the activity with [EXTRA_START_STANDBY]. When the
     * extra is set, it is consumed, standby is started unless capture already runs,
     * and the prompts are cleared.
     */
    fun handleLaunch(c: Context, intent: Intent?, startStandby: () -> Unit) {
        if (intent?.getBooleanExtra(EXTRA_START_STANDBY, false) != true) return
        intent.removeExtra(EXTRA_START_STANDBY) // handled once only
        if (!CaptureService.running) startStandby()
        clear(c)
    }

    /** Standby would not start; the tap brings it up from the phone. */
    fun startRefused(c: Context) = post(
        c, ID_START,
        R.string.car_notice_start_title, R.string.car_notice_start_text,
        startStandby = true,
    )

    fun signInAgain(c: Context) = post(
        c, ID_SIGN_IN,
        R.string.car_notice_signin_title, R.string.car_notice_signin_text,
        startStandby = false,
    )

    /** Dismisses both prompts. */
    fun clear(c: Context) {
        runCatching {
            c.getSystemService(NotificationManager::class.java)?.let {
                it.cancel(ID_START)
                it.cancel(ID_SIGN_IN)
            }
        }
    }

    private fun post(c: Context, id: Int, title: Int, text: Int, startStandby: Boolean) {
        runCatching { // best-effort: a failure is only logged
            if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(NotificationChannel(CHANNEL, c.getString(R.string.car_notice_channel), NotificationManager.IMPORTANCE_HIGH))

            val launch = c.packageManager.getLaunchIntentForPackage(c.packageName) ?: return
            if (startStandby) launch.putExtra(EXTRA_START_STANDBY, true)
            val pi = PendingIntent.getActivity(
                c, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val smallIcon = c.resources.getIdentifier("ic_notification", "drawable", c.packageName)
                .takeIf { it != 0 } ?: android.R.drawable.ic_media_play
            val n = Notification.Builder(c, CHANNEL)
                .setContentTitle(c.getString(title))
                .setContentText(c.getString(text))
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            nm.notify(id, n)
        }.onFailure { Log.w("CarNotice", "heads-up not posted: ${it.message}") }
    }
}
