package com.dorvinor.mirror

import android.os.Looper.getMainLooper
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

/** A restart of the app: the process-wide state (the next get() builds a new ApiClient, SessionStore and
 *  BillingManager over the same prefs; no update dialog is tracked) starts anew. */
fun restartApp() {
    for ((c, field) in listOf(ApiClient::class.java to "instance", SessionStore::class.java to "instance",
            BillingManager::class.java to "instance", AppUpdate::class.java to "showing")) {
        c.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}

/** Runs the main looper 100 ms at a turn, 20 ms of real time apart, until [done]; fails after [ms] of those. */
fun await(what: String = "", ms: Long = 6_000, done: () -> Boolean) {
    repeat((ms / 20).toInt()) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out $what")
}

fun <T> call(block: ((Result<T>) -> Unit) -> Unit): Result<T> {
    var result: Result<T>? = null
    block { result = it }
    await { result != null }
    return result!!
}

fun newEmail() = "u${System.nanoTime()}@test.example"

/** The code the stand-in last "mailed" to [email]. */
fun mailedCode(email: String): String = File(System.getProperty("stub.log")).readLines()
    .last { it.startsWith("MAIL to=$email ") }.substringAfter("code=")

/** A call from another client (no cookies): the stand-in's car side, or an account made elsewhere. */
fun post(url: String, body: String): JSONObject = OkHttpClient().newCall(
    Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())).build()
).execute().use { JSONObject(it.body!!.string()) }

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun up() {
        StandIn.ensureUp()
        restartApp()
    }

    @Test fun registerSignInProfileRestartAndSignOut() {
        val email = newEmail()
        val api = ApiClient.get(app)
        assertEquals(email, call<String> { api.register(email, "password1", "Ann", it) }.getOrThrow())
        call<Unit> { api.login(email, "password1", null, it) }.getOrThrow()
        val me = call<ApiClient.MeResponse> { api.getMe(it) }.getOrThrow()
        assertEquals("Ann" to email, me.name to me.email)
        assertEquals("Ann", SessionStore.get(app).getUserName())
        assertEquals(email, call<ApiClient.UsageResponse> { api.getUsage(it) }.getOrThrow().user)

        restartApp()
        val again = ApiClient.get(app)
        assertEquals(email, call<ApiClient.MeResponse> { again.getMe(it) }.getOrThrow().email)
        call<Unit> { again.logout(it) }
        assertNull(SessionStore.get(app).getUserName())
        assertTrue(call<ApiClient.MeResponse> { again.getMe(it) }.isFailure)
    }

    @Test fun codeWhenAskedWrongPasswordAndDelete() {
        val email = newEmail()
        post("https://service.example/api/register", """{"email":"$email","password":"password1"}""")
        val api = ApiClient.get(app)
        val wrong = call<Unit> { api.login(email, "password2", null, it) }.exceptionOrNull() as ApiClient.ApiError
        assertEquals(401 to false, wrong.status to wrong.needOtp)
        val ask = call<Unit> { api.login(email, "password1", null, it) }.exceptionOrNull() as ApiClient.ApiError
        assertTrue(ask.needOtp)
        call<Unit> { api.login(email, "password1", mailedCode(email), it) }.getOrThrow()
        // Once the code was given, this phone is trusted: a sign-in after sign-out needs none.
        call<Unit> { api.logout(it) }
        call<Unit> { api.login(email, "password1", null, it) }.getOrThrow()

        assertTrue(call<Unit> { api.deleteAccount("password2", it) }.isFailure)
        call<ApiClient.MeResponse> { api.getMe(it) }.getOrThrow()
        call<Unit> { api.deleteAccount("password1", it) }.getOrThrow()
        assertNull(SessionStore.get(app).getUserName())
        assertFalse(call<ApiClient.MeResponse> { api.getMe(it) }.isSuccess)
    }
}
