package com.dorvinor.youtubesync.mirror

/** Picks the live server: the explicit one, else the last one used, else the build's default. */
object ServerResolver {
    fun resolve(raw: String?, last: String?, default: String): String =
        (raw?.takeIf { it.isNotBlank() } ?: last?.takeIf { it.isNotBlank() } ?: default).trim().trimEnd('/')
}
