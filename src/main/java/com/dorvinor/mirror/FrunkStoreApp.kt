package com.dorvinor.mirror

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.dorvinor.youtubesync.mirror.CaptureService

class FrunkStoreApp : Application() {
    override fun onCreate() {
        super.onCreate()
        StoreMediaSession.init(this)
        // Whenever the capture service comes up, keep any earlier callback
        // and schedule an update check 10 s later.
        val inner = CaptureService.onServiceCreated
        CaptureService.onServiceCreated = { svc ->
            inner?.invoke(svc)
            Handler(Looper.getMainLooper()).postDelayed(
                { AppUpdate.notifyIfNewer(this) }, 10_000L)
        }
    }
}
