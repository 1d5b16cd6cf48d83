/*
 * Keeps the user's chosen car as an address and an optional name in a private preferences file,
 * and starts the capture service in standby. The saved address is what the Bluetooth receiver and
 * isCarConnected match against. Both keys are written or removed together with apply, so the write
 * to disk happens asynchronously. startStandby either finds the service already running or
 * requests a foreground start carrying the mirror extras.
 */
package com.dorvinor.mirror

import android.content.Context
import android.content.Intent
import android.util.Log
import com.dorvinor.youtubesync.mirror.CaptureService
import com.dorvinor.youtubesync.mirror.CarBluetooth
import com.dorvinor.youtubesync.mirror.CarNotice
import com.dorvinor.youtubesync.mirror.startFg

/**
 * Car link: which bonded device is the user's car, and the standby
 * start of the capture service.
 */
object CarLink {
    private const val TAG = "CarLink"
    private const val PREFS = "car_bluetooth"
    private const val KEY_CAR = "car"
    private const val KEY_CAR_NAME = "car_name"

    fun savedAddress(c: Context): String? =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CAR, null)

    fun savedName(c: Context): String? =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CAR_NAME, null)

    /**
     * A null name makes putString remove the name key, so the saved name reads back as null.
     */
    fun save(c: Context, address: String, name: String?) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_CAR, address).putString(KEY_CAR_NAME, name).apply()
    }

    fun forget(c: Context) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_CAR).remove(KEY_CAR_NAME).apply()
    }

    /**
     * True only when a car is saved and a bonded device with that address, compared ignoring case,
     * reports connected; with nothing saved, the bonded list is never read.
     */
    fun isCarConnected(c: Context): Boolean {
        val saved = savedAddress(c) ?: return false
        return CarBluetooth.bonded(c).any {
            it.address.equals(saved, ignoreCase = true) && CarBluetooth.isConnected(it)
        }
    }

    /**
     * Start the capture service in standby; true when it is running or
     * was started, false when the start was refused, which callers
     * report through [CarNotice.startRefused].
     */
    fun startStandby(c: Context): Boolean {
        // An already running service counts as success and only clears any shown notice, so no
        // second start intent is sent.
        if (CaptureService.running) { CarNotice.clear(c); return true }
        return try {
            // Any Throwable from startFg is treated as a refused start and turned into false, so
            // callers can report it through CarNotice.
            c.startFg(Intent(c, CaptureService::class.java).apply {
                // setPackage limits the intent to this app's own package.
                setPackage(c.packageName)
                putExtra("url", "https://m.youtube.com/")
                putExtra("duration", 0)
                putExtra("mirror", true)
                putExtra("server", "https://store-server.example")
            })
            CarNotice.clear(c)
            Log.i(TAG, "CaptureService started in standby")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "mirror service start refused: ${t.message}")
            false
        }
    }
}
