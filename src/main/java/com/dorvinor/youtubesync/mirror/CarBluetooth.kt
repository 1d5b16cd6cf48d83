package com.dorvinor.youtubesync.mirror

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Parcelable
import android.util.Log

object CarBluetooth {
    private const val TAG = "CarBluetooth"

    fun hasPermission(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED

    /** Paired devices. Empty when denied or the adapter is absent. */
    @SuppressLint("MissingPermission") // guarded by hasPermission above
    fun bonded(c: Context): List<BluetoothDevice> {
        if (!hasPermission(c)) return emptyList()
        val adapter = c.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        return try { adapter.bondedDevices.toList() } catch (e: SecurityException) { emptyList() }
    }

    /**
     * Current link state, read reflectively: any failure lands as "not connected",
     * never a crash.
     */
    @SuppressLint("MissingPermission")
    fun isConnected(d: BluetoothDevice): Boolean = try {
        BluetoothDevice::class.java.getMethod("isConnected").invoke(d) == true
    } catch (e: Throwable) {
        Log.w(TAG, "isConnected() not readable: ${e.message}")
        false
    }

    @SuppressLint("MissingPermission") // a null/denied name just reads ""
    fun nameOf(d: BluetoothDevice): String = try {
        d.name.orEmpty()
    } catch (e: SecurityException) {
        ""
    }

    /** Best-guess match on the device name. */
    fun looksLikeCar(d: BluetoothDevice): Boolean {
        val n = nameOf(d)
        return n.contains("Tesla", true) || n.contains("Model", true)
    }

    /** The BluetoothDevice carried by a connect/disconnect broadcast, across the API split. */
    fun parseDevice(intent: Intent): BluetoothDevice? = if (Build.VERSION.SDK_INT >= 33) {
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
    }
}
