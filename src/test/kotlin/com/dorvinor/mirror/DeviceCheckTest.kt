/*
 * Pairs the phone for a live server through CaptureService's ACTION_PAIR. It then calls
 * ApiClient.verifyPairing after rewriting the stored device token, and expects three answers. A
 * valid token gives true. A token the server rejects gives false and unpairs the phone. A token
 * holding a newline gives null and keeps the phone paired.
 */
package com.dorvinor.mirror

import android.content.Intent
import com.dorvinor.youtubesync.mirror.CaptureService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIn

/** ApiClient.verifyPairing reads the token PAIR stored for the live server, and its 200/401/other branches. */
@RunWith(RobolectricTestRunner::class)
class DeviceCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private val live = "https://store-server.example"

    /**
     * A separate done flag is needed because null is itself one of the answers being tested.
     */
    private fun check(): Boolean? {
        var answer: Boolean? = null
        var done = false
        ApiClient.get(app).verifyPairing(app) { answer = it; done = true }
        await { done }
        return answer
    }

    /**
     * Clears what CaptureService holds for the server, then writes the token directly into the
     * device-protected "live" prefs under "token:<server>".
     */
    private fun store(token: String) = CaptureService.clearToken(app, live).also {
        app.createDeviceProtectedStorageContext().getSharedPreferences("live", 0).edit().putString("token:$live", token).commit()
    }

    @Test fun aPairedPhoneIsConfirmedAndARejectedTokenIsForgotten() {
        StandIn.ensureUp()
        restartApp()
        val api = ApiClient.get(app)
        call<String> { api.register(newEmail(), "password1", "Kim", it) }.getOrThrow()
        call<ApiClient.MeResponse> { api.getMe(it) }.getOrThrow()
        val code = call<String> { api.createPairCode(it) }.getOrThrow()
        Robolectric.buildService(CaptureService::class.java,
            Intent(CaptureService.ACTION_PAIR).putExtra("code", code).putExtra("server", live)).create().startCommand(0, 1)
        // Pairing completes on the service's own schedule, so the test waits until isPaired turns
        // true.
        await { CaptureService.isPaired(app, live) }
        assertEquals(true, check())

        SessionStore.get(app).setCarLinked(true)
        store("unknown-token")
        // A rejected token answers false, and the stored token is forgotten.
        assertEquals(false, check())
        assertFalse(CaptureService.isPaired(app, live))

        store("bad\ntoken")
        // The request fails without a yes or no answer, so the answer is null and the token stays.
        assertNull(check())
        assertTrue(CaptureService.isPaired(app, live))
    }
}
