/*
 * Relays broadcasts aimed at this app to CaptureService as a foreground-service start with the
 * same action and extras; intents that lack an action or target another package are ignored.
 */
package com.dorvinor.youtubesync.mirror

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Forwards broadcasts addressed to this package to [CaptureService] as a foreground-service
 * start, keeping the action and extras.
 */
class CommandReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val targetPackage = intent.`package` ?: intent.component?.packageName
        // Intents that name neither a package nor a component give null here and are dropped.
        if (targetPackage != context.packageName) return
        Log.i("CaptureTest", "CommandReceiver got action: $action")
        runCatching {
            val service = Intent(context, CaptureService::class.java).apply {
                setPackage(context.packageName)
                this.action = action
                // The new intent has no extras yet, so mirror=true is always set; the broadcast's
                // extras copied next override it if they carry their own "mirror".
                if (!hasExtra("mirror")) putExtra("mirror", true)
                intent.extras?.let { putExtras(it) }
            }
            context.startForegroundService(service)
            Log.i("CaptureTest", "CommandReceiver forwarded $action to CaptureService")
        }.onFailure {
            Log.e("CaptureTest", "CommandReceiver failed to forward $action: ${it.message}", it)
        }
    }
}
