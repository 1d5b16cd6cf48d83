package com.dorvinor.mirror

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dorvinor.youtubesync.mirror.CaptureService
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Informs the user about new releases:
 *  - a "what's new" dialog right after an update, built from R.array.whats_new_items
 *  - an in-app prompt for a newer build
 *  - a once-per-version notification for when the app isn't open
 *
 * Which build is offered and when to remind again is decided by [UpdateLogic].
 * 1011 is the versionCode of this build.
 */
object AppUpdate {

    private const val PREFS = "app_update"
    private const val SEEN = "whats_new_seen"      // versionCode whose dialog was shown
    private const val CHANNEL = "app_update"
    private const val NOTIFICATION = 4201

    private var showing: AlertDialog? = null

    // ---- host wiring ---------------------------------------------------------------------

    /**
     * Run once the activity is visible. The what's-new dialog goes first; the
     * update check follows once it is closed.
     */
    fun onOpen(activity: AppCompatActivity) {
        // Posting defers the check to the decor view's message queue, so it runs after the current
        // lifecycle callback has returned.
        activity.window.decorView.post { opened(activity) }
    }

    private fun opened(activity: AppCompatActivity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seen = prefs.getInt(SEEN, 0)
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        if (
            UpdateLogic.shouldShowWhatsNew(1011, seen, info.firstInstallTime, info.lastUpdateTime)
        ) {
            // If the dialog cannot be shown, done never runs: SEEN stays unchanged, no update
            // check happens on this open, and the dialog is tried again next time.
            showWhatsNew(activity) {
                prefs.edit().putInt(SEEN, 1011).apply()
                checkForUpdate(activity)
            }
            return
        }
        // No dialog this time (e.g. a fresh install): still mark the current build "seen".
        if (seen != 1011) {
            prefs.edit().putInt(SEEN, 1011).apply()
        }
        checkForUpdate(activity)
    }

    // ---- update offers -------------------------------------------------------------------

    /** Open-app path: honours the remind-later snooze. */
    fun checkForUpdate(activity: AppCompatActivity) {
        fetch(activity) { offer, notes ->
            if (canShow(activity) && due(activity, "prompt", offer)) {
                showUpdate(activity, offer, notes)
            }
        }
    }

    /**
     * Background path: posts a notification for a release we haven't told the
     * user about yet. Quiet when already on the newest.
     */
    fun notifyIfNewer(context: Context) {
        val app = context.applicationContext
        fetch(app) { offer, _ ->
            // Pre-13 needs no runtime permission; on 13+ only post when granted.
            if (Build.VERSION.SDK_INT >= 33 &&
                app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) return@fetch

            val nm = app.getSystemService(NotificationManager::class.java) ?: return@fetch
            // Checked after the permission and service checks, so a notification that could never
            // be posted does not start the snooze.
            if (!due(app, "notify", offer)) return@fetch

            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, app.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT)
            )
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            // FLAG_UPDATE_CURRENT refreshes an existing intent with the same request code to the
            // newest offer.
            val open = PendingIntent.getActivity(
                app, NOTIFICATION, viewIntent(app, offer),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The fixed id makes a later release replace the earlier notification instead of
            // adding another one.
            nm.notify(
                NOTIFICATION,
                Notification.Builder(app, CHANNEL)
                    .setContentTitle(app.getString(R.string.update_title))
                    .setContentText(app.getString(R.string.update_notif_text))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build()
            )
        }
    }

    // ---- internals -----------------------------------------------------------------------

    /** Fetch + evaluate. [found] runs only when there is something newer to offer. */
    private fun fetch(context: Context, found: (UpdateLogic.Offer, List<String>) -> Unit) {
        val installer = installerOf(context)
        val token = CaptureService.tokenFor(context, "https://store-server.example")
        // A null installer, from a sideload or a failed lookup, selects the "file" track.
        val track = if (installer == "com.android.vending") "play" else "file"
        ApiClient.get(context).getLatestApp(token, track) { data ->
            data ?: return@getLatestApp
            val apk = data.optJSONObject("apk")
            val play = data.optJSONObject("play")
            val offer = UpdateLogic.offer(
                1011,
                installer,
                apk?.optInt("versionCode") ?: 0,
                apk?.optString("page"),
                play?.optInt("versionCode") ?: 0,
            ) ?: return@getLatestApp

            // Release notes belong to the website build; any other offer gets none.
            val notes = if (apk != null && offer.versionCode == apk.optInt("versionCode")) {
                notesOf(data)
            } else emptyList()
            found(offer, notes)
        }
    }

    /** Reminder snooze logic shared by every surface except the what's-new dialog. */
    private fun due(context: Context, kind: String, offer: UpdateLogic.Offer): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!UpdateLogic.shouldPrompt(
                offer.versionCode,
                prefs.getInt("${kind}_version", 0),
                prefs.getLong("${kind}_at", 0L),
                now
            )
        ) return false
        // Each kind keeps its own pair of keys, e.g. "prompt_version" and "prompt_at". Prompt and
        // notification therefore snooze independently. They are written only when the check
        // returns true.
        prefs.edit().putInt("${kind}_version", offer.versionCode).putLong("${kind}_at", now).apply()
        return true
    }

    /**
     * This is true when no tracked dialog is visible and the activity is at least STARTED and not
     * going away.
     */
    private fun canShow(activity: AppCompatActivity): Boolean =
        showing?.isShowing != true &&
            !activity.isFinishing && !activity.isDestroyed &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * Any lookup failure is treated as an unknown installer.
     */
    private fun installerOf(context: Context): String? = try {
        if (Build.VERSION.SDK_INT >= 30) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    } catch (_: Exception) { null }

    /** Notes for the user's language, falling back to English. */
    private fun notesOf(data: JSONObject): List<String> {
        val notes = data.optJSONObject("notes") ?: return emptyList()
        // Only German has a locale-specific list. An empty German array falls back to English, and
        // blank entries are dropped.
        val de: JSONArray? = if (Locale.getDefault().language == "de") notes.optJSONArray("de") else null
        val arr = de?.takeIf { it.length() > 0 } ?: notes.optJSONArray("en") ?: return emptyList()
        return List(arr.length()) { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /**
     * For example, ["A", "B"] becomes "•  A\n\n•  B".
     */
    private fun bullets(lines: List<String>): String = lines.joinToString("\n\n") { "•  $it" }

    // ---- dialogs -------------------------------------------------------------------------

    private fun showWhatsNew(activity: AppCompatActivity, done: () -> Unit) {
        if (!canShow(activity)) return
        val items = activity.resources.getStringArray(R.array.whats_new_items).toList()
        val dialog = AlertDialog.Builder(activity, R.style.FrunkDialog)
            .setTitle(R.string.whats_new_title)
            .setMessage(bullets(items))
            .setPositiveButton(R.string.btn_ok) { _, _ -> done() }
            .setOnCancelListener { done() }
            .create()
        show(activity, dialog)
    }

    private fun showUpdate(activity: AppCompatActivity, offer: UpdateLogic.Offer, notes: List<String>) {
        val intro = activity.getString(R.string.update_message, offer.versionCode, 1011)
        val message = if (notes.isEmpty()) intro else "$intro\n\n${bullets(notes)}"
        // A null page marks the Play offer, so the button text and link target follow it.
        val label = if (offer.page == null) R.string.btn_open_play else R.string.btn_get_update

        val dialog = AlertDialog.Builder(activity, R.style.FrunkDialog)
            .setTitle(R.string.update_title)
            .setMessage(message)
            .setPositiveButton(label) { _, _ -> open(activity, offer) }
            .setNegativeButton(R.string.btn_close, null)
            .create()
        show(activity, dialog)
    }

    /** Track [dialog] so nothing stacks on it, and tear it down with the activity. */
    private fun show(activity: AppCompatActivity, dialog: AlertDialog) {
        showing = dialog
        val gone = object : DefaultLifecycleObserver {
            // Dismissing on destroy keeps the dialog from outliving its activity window. This is
            // not a cancel, so a what's-new dialog closed this way does not record SEEN.
            override fun onDestroy(owner: LifecycleOwner) = dialog.dismiss()
        }
        activity.lifecycle.addObserver(gone)
        dialog.setOnDismissListener {
            activity.lifecycle.removeObserver(gone)
            // This clears the field only if no newer dialog has replaced it in the meantime.
            if (showing === dialog) showing = null
        }
        dialog.show()
        // Styling happens after show() because AlertDialog creates its views, including buttons,
        // only when it is shown.
        ThemeHelper.styleDialog(dialog)
    }

    // ---- navigation ----------------------------------------------------------------------

    private fun viewIntent(context: Context, offer: UpdateLogic.Offer): Intent {
        val url = if (offer.page == null) {
            "https://play.google.com/store/apps/details?id=${context.packageName}"
        } else {
            "https://mirror-app.example".trimEnd('/') + offer.page
        }
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .also { if (offer.page == null) it.setPackage("com.android.vending") }
    }

    private fun open(activity: AppCompatActivity, offer: UpdateLogic.Offer) {
        // Nothing can handle the link: leave it be.
        try {
            // A missing handler, such as the Play Store app being absent for the Play-only intent,
            // is silently ignored.
            activity.startActivity(viewIntent(activity, offer))
        } catch (_: Exception) {
        }
    }
}
