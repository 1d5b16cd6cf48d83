package com.dorvinor.mirror

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/**
 * The signed-in account: the server's cookies and the user's profile, kept in the app's
 * SharedPreferences so the session outlives a restart of the app.
 */
class SessionStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /** Every cookie the server sets is kept under "cookie:<name>"; an expired one is removed. */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder().cookieJar(object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val edit = prefs.edit()
            for (c in cookies) {
                if (c.expiresAt < System.currentTimeMillis()) edit.remove("cookie:${c.name}")
                else edit.putString("cookie:${c.name}", c.toString())
            }
            edit.apply()
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            prefs.all.filterKeys { it.startsWith("cookie:") }.values
                .mapNotNull { Cookie.parse(url, it as String) }.filter { it.matches(url) }
    }).build()

    fun getUserName(): String? = prefs.getString("name", null)
    fun setUserName(name: String) = prefs.edit().putString("name", name).apply()
    fun setUserEmail(email: String) = prefs.edit().putString("email", email).apply()
    fun setUserPlan(plan: String) = prefs.edit().putString("plan", plan).apply()
    fun isCarLinked(): Boolean = prefs.getBoolean("car_linked", false)
    fun setCarLinked(linked: Boolean) = prefs.edit().putBoolean("car_linked", linked).apply()

    /** Forgets the session cookie and the user; other cookies (the server's device trust) stay. */
    fun clear() {
        prefs.edit().remove("cookie:sid").remove("name").remove("email").remove("plan")
            .remove("car_linked").apply()
    }

    companion object {
        @Volatile private var instance: SessionStore? = null

        fun get(context: Context): SessionStore = instance ?: synchronized(this) {
            instance ?: SessionStore(context.applicationContext).also { instance = it }
        }
    }
}
