package com.dorvinor.youtubesync.mirror

import android.content.Context
import java.util.Locale

/**
 * Locale values interpolated into YouTube URLs and the Accept-Language header,
 * chosen by the app's package: the German app uses fixed German values, otherwise
 * English with the device region (falling back to US).
 */
object YtLocale {
    /**
     * Exact package match: any other package ID gets English.
     */
    fun hl(ctx: Context): String = if (ctx.packageName == "com.dorvinor.youtubesync") "de" else "en"

    fun gl(ctx: Context): String {
        if (ctx.packageName == "com.dorvinor.youtubesync") return "DE"
        // Only two-letter countries are used; an empty region or a three-digit region code falls
        // back to US.
        return Locale.getDefault().country.takeIf { it.length == 2 }?.uppercase() ?: "US"
    }

    // German app: fixed German header. Otherwise English with the region from gl().
    fun acceptLanguage(ctx: Context): String =
        if (ctx.packageName == "com.dorvinor.youtubesync") "de-DE,de;q=0.9,en;q=0.8"
        else "en-${gl(ctx)},en;q=0.9"

    // Query fragment carrying hl and gl.
    fun query(ctx: Context): String = "hl=${hl(ctx)}&gl=${gl(ctx)}"
}
