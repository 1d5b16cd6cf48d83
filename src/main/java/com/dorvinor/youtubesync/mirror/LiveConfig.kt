package com.dorvinor.youtubesync.mirror

import org.json.JSONArray

/**
 * Session settings; only iceServersJson is mutable, and volatile for reads from other threads.
 */
class LiveConfig(
    val server: String, val token: String?, val url: String,
    val width: Int, val height: Int, val fps: Int, val bitrate: Int,
    val durationMs: Long, val dpi: Int,
    val noStream: Boolean = false,
    val debug: Boolean = false,
    val direct: Boolean = true,
    val ua: String = "desktop",
    /** ICE servers as JSON; null when none are set. */
    @Volatile var iceServersJson: JSONArray? = null,
)
