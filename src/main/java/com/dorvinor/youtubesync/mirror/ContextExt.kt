/*
 * Context and Intent helpers: a user-unlock check, a foreground-service start, and a typed
 * parcelable-extra read for old and new API levels.
 */
package com.dorvinor.youtubesync.mirror

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.os.UserManager

fun Context.userUnlocked(): Boolean {
    // A missing UserManager counts as unlocked.
    val um = getSystemService(UserManager::class.java) ?: return true
    return um.isUserUnlocked
}

fun Context.startFg(intent: Intent) {
    startForegroundService(intent)
}

inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(key, T::class.java)
    else {
        // Before API 33 the untyped getter is used, and the safe cast gives null when the extra
        // has another type.
        @Suppress("DEPRECATION")
        getParcelableExtra<Parcelable>(key) as? T
    }
