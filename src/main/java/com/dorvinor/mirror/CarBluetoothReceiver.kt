/*
 * Reacts to Bluetooth connect and disconnect broadcasts for the one car address saved through
 * CarLink. A disconnect reports the car leaving to CaptureService. A connect reports arrival, then
 * either asks the user to sign in again when the server pairing is missing, or starts standby
 * through CarLink and reports a refused start through CarNotice. Every broadcast is ignored while
 * the package checked by privateAppInstalled is installed.
 */
package com.dorvinor.mirror

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.dorvinor.youtubesync.mirror.CaptureService
import com.dorvinor.youtubesync.mirror.CarBluetooth
import com.dorvinor.youtubesync.mirror.CarNotice

/**
 * Starts mirror standby when the user's saved car connects over
 * Bluetooth and reports the car leaving when it disconnects.
 * Does nothing while the private app is installed.
 */
class CarBluetoothReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != BluetoothDevice.ACTION_ACL_CONNECTED &&
            action != BluetoothDevice.ACTION_ACL_DISCONNECTED) return
        val device = CarBluetooth.parseDevice(intent) ?: return
        val address = device.address ?: return
        val saved = CarLink.savedAddress(context) ?: return
        // The match ignores case, so a broadcast address in lower case still matches a saved
        // upper-case one.
        if (!address.equals(saved, ignoreCase = true)) return
        if (privateAppInstalled(context)) return
        // Only the action's last segment and the last five characters of the address reach the
        // log.
        Log.i("CarBluetooth", "bt ${action.substringAfterLast('.')} " +
            "${address.takeLast(5)} isCar=true")
        if (action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
            CaptureService.onCarLeft(context)
            return
        }
        // Arrival is reported before the pairing check, so it happens even when the user is then
        // asked to sign in again.
        CaptureService.onCarArrived(context)
        if (!CaptureService.isPaired(context, "https://store-server.example")) {
            CarNotice.signInAgain(context)
            return
        }
        if (!CarLink.startStandby(context)) CarNotice.startRefused(context)
    }

    companion object {
        /**
         * getPackageInfo throws NameNotFoundException when the package is absent, which becomes
         * false; any other exception propagates to the caller.
         */
        fun privateAppInstalled(c: Context): Boolean =
            try { c.packageManager.getPackageInfo("com.dorvinor.youtubesync", 0); true }
            catch (e: PackageManager.NameNotFoundException) { false }
    }
}
