/*
 * Polls the pairing state for OnboardingActivity every 300 ms, stopping once isPairingInProgress
 * is cleared. On success it moves to the CAR step and either handles a pending deep-link code or
 * opens the QR scanner. After more than 12 seconds without pairing, it records a timeout error and
 * shows the CAR step.
 */
package com.dorvinor.mirror

import android.os.Handler
import com.dorvinor.youtubesync.mirror.CaptureService
import java.io.IOException

class PairingPollRunnable(
    private val activity: OnboardingActivity,
    private val startTime: Long,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // Clearing this flag elsewhere cancels the loop, because a run that returns here posts
        // nothing further.
        if (!activity.isPairingInProgress) return
        val paired = CaptureService.isPaired(activity, "https://store-server.example")
        if (paired) {
            activity.isPairingInProgress = false
            activity.pairErrorMessage = null
            activity.showStep(OnboardingActivity.Step.CAR)
            // A pending deep link already carries the code: handle it
            // directly instead of launching the scanner.
            val pendingCode = activity.deepLinkUrl
            if (pendingCode != null) {
                activity.deepLinkUrl = null
                activity.deepLinkBusy = false
                activity.sessionStore.setCarLinked(false)
                activity.handleScannedQr(pendingCode)
                return
            }
            // Otherwise auto-launch the QR scanner.
            activity.startScannerFlow()
        } else {
            val elapsed = System.currentTimeMillis() - startTime
            // Elapsed time is measured from startTime: with a start at 0, a check at 12,100 ms
            // times out, while one at 11,900 ms reposts for another check 300 ms later.
            if (elapsed > 12_000) {
                // Timeout — show error
                activity.isPairingInProgress = false
                // friendlyPairError turns this IOException with the message timeout into the error
                // text shown to the user.
                activity.pairErrorMessage = activity.friendlyPairError(IOException("timeout"))
                activity.showStep(OnboardingActivity.Step.CAR)
            } else {
                // Reposting the same instance keeps startTime fixed, so the 12-second limit counts
                // from the first post, not from each check.
                handler.postDelayed(this, 300)
            }
        }
    }
}
