/*
 * Wraps the account, usage, pairing, link-approval and billing HTTP endpoints in callback methods.
 * Each one submits a blocking OkHttp call to a shared four-thread pool and hands the outcome back
 * through a main-looper Handler, so callbacks run on the UI thread. Most methods follow the same
 * path: build a JSON or empty request, read the body as a string, turn a non-2xx status into a
 * failure carrying the server's "error" text or a fallback, and otherwise parse the JSON into a
 * data class. The SessionStore given to the single instance supplies the OkHttpClient and is
 * written back after successful profile, usage, billing, approval, pairing and deletion calls.
 * Obtain the instance through get(context), because the constructor is private.
 */
package com.dorvinor.mirror

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.dorvinor.youtubesync.mirror.CaptureService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for the account endpoints.
 * Calls run on a background thread and deliver results on the main thread.
 */
class ApiClient private constructor(private val sessionStore: SessionStore) {
    /**
     * Taken from the session store, so every request below goes through the same OkHttpClient that
     * the store exposes rather than one built here.
     */
    private val client: OkHttpClient = sessionStore.okHttpClient
    /**
     * trimEnd strips any trailing slash, so the "$baseUrl/api/..." joins below never produce a
     * double slash.
     */
    private val baseUrl = "https://service.example".trimEnd('/')
    /**
     * Every request shares the companion's pool, so at most four calls run at once and further
     * ones wait in its queue.
     */
    val executor: ExecutorService = sharedExecutor
    /**
     * Bound to the main looper, so posting through it moves callbacks off the worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Profile parsed by getMe. The email is null when the server omits it or sends it blank, and
     * the plan defaults to "free".
     */
    data class MeResponse(
        val name: String,
        val email: String?,
        val plan: String,
        val mirror: Boolean,
        val devices: Boolean
    )

    /**
     * Usage figures from getUsage. Each field falls back to an empty string, "free", zero or false
     * when its key is absent, and minutes and seconds stay separate values.
     */
    data class UsageResponse(
        val user: String,
        val month: String,
        val plan: String,
        val minutes: Long,
        val seconds: Long,
        val sessions: Int,
        val active: Boolean
    )

    /**
     * Carries the HTTP status so callers can branch on codes. Only login sets needOtp, from the
     * error body's "needOtp" flag. getMe, deleteAccount and the billing calls fail with a plain
     * Exception instead, which carries no status.
     */
    class ApiError(val status: Int, message: String, val needOtp: Boolean = false) : Exception(message)

    /**
     * Sends the trimmed email, the password unchanged and an optional trimmed name. On success it
     * returns the email echoed by the server, or the untrimmed input if the body has no "email"
     * key. A success body that is not JSON makes JSONObject throw, and the catch turns that into a
     * failure.
     */
    fun register(email: String, password: String, name: String? = null, callback: (Result<String>) -> Unit) {
        executor.execute {
            try {
                val json = JSONObject()
                json.put("email", email.trim())
                json.put("password", password)
                // A blank name is left out of the body entirely rather than sent as an empty
                // string.
                if (name != null && name.isNotBlank()) json.put("name", name.trim())
                val request = Request.Builder()
                    .url("$baseUrl/api/register")
                    .post(json.toString().toRequestBody(jsonMediaType))
                    .build()
                // use closes the response even when parsing throws. A missing body becomes an
                // empty string, so a bare 409 yields the message "Registration failed (409)".
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        postResult(callback, Result.failure(ApiError(resp.code, parseError(body, "Registration failed (${resp.code})"))))
                    } else {
                        val emailResp = JSONObject(body).optString("email", email)
                        postResult(callback, Result.success(emailResp))
                    }
                }
            } catch (t: Throwable) {
                postResult(callback, Result.failure(t))
            }
        }
    }

    /**
     * Success yields Unit, and nothing is read from a 2xx body. For example, a 401 with body
     * {"error":"Code required","needOtp":true} becomes ApiError(401, "Code required", true), so
     * the caller can ask for a one-time code and call again with otp.
     */
    fun login(
        user: String,
        pass: String,
        otp: String? = null,
        callback: (Result<Unit>) -> Unit,
    ) {
        executor.execute {
            try {
                val json = JSONObject()
                json.put("user", user.trim())
                json.put("password", pass)
                if (otp != null && otp.isNotBlank()) json.put("otp", otp.trim())
                val request = Request.Builder()
                    .url("$baseUrl/api/login")
                    .post(json.toString().toRequestBody(jsonMediaType))
                    .build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        val err = parseError(body, "Sign in failed (${resp.code})")
                        // Parsed separately from parseError so that a non-JSON error body still
                        // produces an ApiError, with needOtp falling back to false.
                        val needOtp = try {
                            JSONObject(body).optBoolean("needOtp", false)
                        } catch (_: Exception) {
                            false
                        }
                        postResult(callback, Result.failure(ApiError(resp.code, err, needOtp)))
                    } else {
                        postResult(callback, Result.success(Unit))
                    }
                }
            } catch (t: Throwable) {
                postResult(callback, Result.failure(t))
            }
        }
    }

    /**
     * Clears the local session and reports success whether the request returns any status or
     * throws, so callers never receive a logout failure.
     */
    fun logout(callback: (Result<Unit>) -> Unit) {
        executor.execute {
            try {
                val request = Request.Builder()
                    .url("$baseUrl/api/logout")
                    .get()
                    .build()
                // The response is closed unread, and its status code is not examined.
                client.newCall(request).execute().close()
                sessionStore.clear()
                postResult(callback, Result.success(Unit))
            } catch (_: Throwable) {
                sessionStore.clear()
                postResult(callback, Result.success(Unit))
            }
        }
    }

    /**
     * On success, also copies name, email and plan into the session store before the callback
     * runs. A non-2xx reply becomes a plain Exception without the status.
     */
    fun getMe(callback: (Result<MeResponse>) -> Unit) {
        executor.execute {
            try {
                val request = Request.Builder().url("$baseUrl/api/me").get().build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        postResult(callback, Result.failure(Exception(parseError(body, "Failed to load profile (${resp.code})"))))
                    } else {
                        val json = JSONObject(body)
                        val resultObj = MeResponse(
                            name = json.optString("name", ""),
                            email = json.optString("email").takeIf { it.isNotBlank() },
                            plan = json.optString("plan", "free"),
                            mirror = json.optBoolean("mirror", false),
                            devices = json.optBoolean("devices", false)
                        )
                        // Keep store name/email/plan current from the server.
                        sessionStore.setUserName(resultObj.name)
                        // A missing email leaves the stored email as it was, while the name is
                        // written even when it is empty.
                        resultObj.email?.let { sessionStore.setUserEmail(it) }
                        sessionStore.setUserPlan(resultObj.plan)
                        postResult(callback, Result.success(resultObj))
                    }
                }
            } catch (t: Throwable) {
                postResult(callback, Result.failure(t))
            }
        }
    }

    /**
     * Besides returning the figures, overwrites the stored plan with the one in the usage reply,
     * which is "free" when the key is absent.
     */
    fun getUsage(callback: (Result<UsageResponse>) -> Unit) {
        executor.execute {
            try {
                val request = Request.Builder().url("$baseUrl/api/usage").get().build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        postResult(callback, Result.failure(ApiError(resp.code, parseError(body, "Failed to load usage (${resp.code})"))))
                    } else {
                        val json = JSONObject(body)
                        val resultObj = UsageResponse(
                            user = json.optString("user", ""),
                            month = json.optString("month", ""),
                            plan = json.optString("plan", "free"),
                            minutes = json.optLong("minutes", 0),
                            seconds = json.optLong("seconds", 0),
                            sessions = json.optInt("sessions", 0),
                            active = json.optBoolean("active", false)
                        )
                        sessionStore.setUserPlan(resultObj.plan)
                        postResult(callback, Result.success(resultObj))
                    }
                }
            } catch (t: Throwable) {
                postResult(callback, Result.failure(t))
            }
        }
    }

    /**
     * The password goes in the body as confirmation. Only a 2xx clears the local session, so a
     * rejected password leaves the stored session intact.
     */
    fun deleteAccount(password: String, callback: (Result<Unit>) -> Unit) {
        executor.execute {
            try {
                val json = JSONObject()
                json.put("password", password)
                val request = Request.Builder()
                    .url("$baseUrl/api/account/delete")
                    .post(json.toString().toRequestBody(jsonMediaType))
                    .build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        postResult(callback, Result.failure(Exception(parseError(body, "Account deletion failed (${resp.code})"))))
                    } else {
                        sessionStore.clear()
                        postResult(callback, Result.success(Unit))
                    }
                }
            } catch (t: Throwable) {
                postResult(callback, Result.failure(t))
            }
        }
    }

    /**
     * Posts an empty JSON object. getString throws when "code" is missing, which the catch reports
     * as a failure rather than returning an empty code.
     */
    fun createPairCode(callback: (Result<String>) -> Unit) {
        executor.execute {
            try {
                val request = Request.Builder()
                    .url("$baseUrl/api/live/pair")
                    .post("{}".toRequestBody(jsonMediaType))
                    .build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        postResult(callback, Result.failure(ApiError(resp.code, parseError(body, "Failed to create pair code (${resp.code})"))))
                    } else {
                        val code = JSONObject(body).getString("code")
                        postResult(callback, Result.success(code))
                    }
                }
            } catch (t: Throwable) {
                postResult(callback, Result.failure(t))
            }
        }
    }

    /**
     * Link details from getLink. The optional strings are null when blank or absent, and expires
     * is 0 when missing.
     */
    data class LinkResponse(
        val state: String,
        val device: String?,
        val you: String?,
        val expires: Long,
        val direction: String? = null,
        val owner: String? = null,
    )

    /**
     * Uri.encode keeps characters such as '/' or '?' in the token inside one path segment. Every
     * non-2xx reply shares one fallback message without the code, but the status is still kept in
     * ApiError.
     */
    fun getLink(token: String, callback: (Result<LinkResponse>) -> Unit) {
        executor.execute {
            try {
                val request = Request.Builder().url("$baseUrl/api/link/${Uri.encode(token)}").get().build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        postResult(callback, Result.failure(ApiError(resp.code, parseError(body, "Link not found or expired"))))
                    } else {
                        val json = JSONObject(body)
                        val resultObj = LinkResponse(
                            state = json.optString("state", ""),
                            device = json.optString("device").takeIf { it.isNotBlank() },
                            you = json.optString("you").takeIf { it.isNotBlank() },
                            expires = json.optLong("expires", 0),
                            direction = json.optString("direction").takeIf { it.isNotBlank() },
                            owner = json.optString("owner").takeIf { it.isNotBlank() }
                        )
                        postResult(callback, Result.success(resultObj))
                    }
                }
            } catch (t: Throwable) {
                postResult(callback, Result.failure(t))
            }
        }
    }

    /**
     * On success, marks the car as linked in the store before returning the server's state, which
     * defaults to "done".
     */
    fun approveLink(token: String, callback: (Result<String>) -> Unit) {
        executor.execute {
            try {
                val request = Request.Builder()
                    .url("$baseUrl/api/link/${Uri.encode(token)}/approve")
                    .post("{}".toRequestBody(jsonMediaType))
                    .build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        postResult(callback, Result.failure(ApiError(resp.code, parseError(body, "Approval failed (${resp.code})"))))
                    } else {
                        val state = JSONObject(body).optString("state", "done")
                        sessionStore.setCarLinked(true)
                        postResult(callback, Result.success(state))
                    }
                }
            } catch (t: Throwable) {
                postResult(callback, Result.failure(t))
            }
        }
    }

    // ---------------------------------------------------------
    // In-App Billing Methods
    // ---------------------------------------------------------

    data class BillingStatusResponse(
        val plan: String,
        val expiresAt: String?,
        val free: Boolean,
        val verified: Boolean = true,
        val status: String = "active"
    )

    /**
     * Unlike the other methods, this delivers a raw JSONObject or null. A null covers non-2xx
     * replies, thrown errors and unparsable bodies alike. The Authorization, version and installer
     * headers are attached only when a non-blank device token is given.
     */
    fun getLatestApp(deviceToken: String?, installer: String, callback: (JSONObject?) -> Unit) {
        executor.execute {
            var result: JSONObject? = null
            try {
                val builder = Request.Builder().url("$baseUrl/api/app/latest").get()
                if (!deviceToken.isNullOrBlank()) {
                    builder.header("Authorization", "Bearer $deviceToken")
                        .header("x-app-version", "1011")
                        .header("x-app-installer", installer)
                }
                client.newCall(builder.build()).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val body = resp.body?.string().orEmpty()
                        result = JSONObject(body)
                    }
                }
            } catch (_: Throwable) {}
            // Posted after the try block, so the callback runs once whatever happened inside it.
            mainHandler.post { callback(result) }
        }
    }

    /**
     * Branches on exact status codes. A 200 gives a verified result and saves the plan. A 202
     * gives an "unverified" result as a success but leaves the stored plan untouched. Every other
     * code, including other 2xx codes such as 201, becomes a failure.
     */
    fun verifyPurchase(productId: String, purchaseToken: String, callback: (Result<BillingStatusResponse>) -> Unit) {
        executor.execute {
            try {
                val json = JSONObject()
                json.put("productId", productId)
                json.put("purchaseToken", purchaseToken)
                val request = Request.Builder()
                    .url("$baseUrl/api/billing/verify")
                    .post(json.toString().toRequestBody(jsonMediaType))
                    .build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    val code = resp.code
                    if (code == 200) {
                        val data = JSONObject(body)
                        // The has/isNull check makes a JSON null expiresAt come out as Kotlin null
                        // instead of the string "null" that optString returns for it. A missing
                        // "free" key counts as true.
                        val resultObj = BillingStatusResponse(
                            plan = data.optString("plan", "free"),
                            expiresAt = if (data.has("expiresAt") && !data.isNull("expiresAt")) data.optString("expiresAt") else null,
                            free = data.optBoolean("free", true),
                            verified = true,
                            status = "active"
                        )
                        sessionStore.setUserPlan(resultObj.plan)
                        postResult(callback, Result.success(resultObj))
                    } else if (code == 202) {
                        val data = JSONObject(body)
                        val resultObj = BillingStatusResponse(
                            plan = data.optString("plan", "free"),
                            expiresAt = if (data.has("expiresAt") && !data.isNull("expiresAt")) data.optString("expiresAt") else null,
                            free = data.optBoolean("free", true),
                            verified = false,
                            status = "unverified"
                        )
                        // A pending purchase is reported without touching the session store, so
                        // the cached plan stays as before.
                        postResult(callback, Result.success(resultObj))
                    } else {
                        postResult(callback, Result.failure(Exception(parseError(body, "Billing verification failed ($code)"))))
                    }
                }
            } catch (t: Throwable) {
                postResult(callback, Result.failure(t))
            }
        }
    }

    /**
     * Leaves verified and status to the data-class defaults, so any 2xx reply reads as verified
     * and "active". The returned plan is also saved to the store.
     */
    fun getBillingStatus(callback: (Result<BillingStatusResponse>) -> Unit) {
        executor.execute {
            try {
                val request = Request.Builder().url("$baseUrl/api/billing/status").get().build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        postResult(callback, Result.failure(Exception(parseError(body, "Failed to get billing status (${resp.code})"))))
                    } else {
                        val data = JSONObject(body)
                        val resultObj = BillingStatusResponse(
                            plan = data.optString("plan", "free"),
                            expiresAt = if (data.has("expiresAt") && !data.isNull("expiresAt")) data.optString("expiresAt") else null,
                            free = data.optBoolean("free", true)
                        )
                        sessionStore.setUserPlan(resultObj.plan)
                        postResult(callback, Result.success(resultObj))
                    }
                }
            } catch (t: Throwable) {
                postResult(callback, Result.failure(t))
            }
        }
    }

    /**
     * Returns three states: true means paired, false means not paired, and null means unknown. The
     * device token is read from CaptureService for a fixed host. With no token, the method reports
     * false without a network call, still delivered on the main thread.
     */
    fun verifyPairing(context: android.content.Context, callback: (Boolean?) -> Unit) {
        val deviceToken = CaptureService.tokenFor(context, "https://store-server.example")
        if (deviceToken.isNullOrBlank()) {
            postResult<Boolean?>({ callback(it.getOrNull()) }, Result.success(false))
            return
        }
        executor.execute {
            val status: Boolean? = try {
                val request = Request.Builder()
                    .url("$baseUrl/api/live/device")
                    .header("Authorization", "Bearer $deviceToken")
                    .get()
                    .build()

                client.newCall(request).execute().use { resp ->
                    when (resp.code) {
                        // Example: device user "Alice" with stored name "alice" gives true, "bob"
                        // gives false, and an empty name on either side gives true.
                        200 -> {
                            // Verify the device's user matches the current session
                            val body = try { resp.body?.string().orEmpty() } catch (_: Exception) { "" }
                            val deviceUser = try { JSONObject(body).optString("user", "") } catch (_: Exception) { "" }
                            val currentUser = sessionStore.getUserName()
                            if (deviceUser.isNotEmpty() && !currentUser.isNullOrEmpty()) {
                                deviceUser.equals(currentUser, ignoreCase = true)
                            } else {
                                true // Nothing to compare, so a 200 counts as paired
                            }
                        }
                        // Only a 401 counts as unpaired. Other codes and thrown errors give null,
                        // so they do not trigger the cleanup below.
                        401 -> false
                        else -> null
                    }
                }
            } catch (_: Throwable) {
                null
            }

            // A definite false, whether from a 401 or a user mismatch, passes clearTokenIf the
            // same token that was sent and resets the car-linked flag.
            if (status == false) {
                CaptureService.clearTokenIf(context, "https://store-server.example", deviceToken)
                sessionStore.setCarLinked(false)
            }
            // postResult works on Result values, so the status is wrapped in Result.success and
            // unwrapped with getOrNull to reach the Boolean? callback.
            postResult<Boolean?>({ callback(it.getOrNull()) }, Result.success(status))
        }
    }

    /**
     * Returns the body's "error" string, or the fallback when the key is absent or the body is not
     * JSON. An empty or HTML body therefore yields the fallback.
     */
    private fun parseError(body: String, fallback: String): String {
        return try {
            JSONObject(body).optString("error", fallback)
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Every Result-based method delivers through here, so its callbacks run on the main thread
     * after the worker has finished.
     */
    private fun <T> postResult(callback: (Result<T>) -> Unit, result: Result<T>) {
        mainHandler.post { callback(result) }
    }

    /**
     * The pool's threads are daemon threads named "store-api-worker", so an idle pool does not
     * keep the process alive.
     */
    companion object {
        // Shared background worker pool for all API calls.
        val sharedExecutor: ExecutorService = Executors.newFixedThreadPool(4) { r ->
            Thread(r, "store-api-worker").apply { isDaemon = true }
        }

        /**
         * Volatile so that the unsynchronized first read in get sees a fully constructed instance
         * published by another thread.
         */
        @Volatile private var instance: ApiClient? = null

        /**
         * Double-checked locking creates the instance only once. SessionStore.get runs only on
         * that first creation, so later context arguments are ignored.
         */
        fun get(context: Context): ApiClient {
            return instance ?: synchronized(this) {
                instance ?: ApiClient(SessionStore.get(context)).also { instance = it }
            }
        }
    }
}
