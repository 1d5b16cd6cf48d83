package com.dorvinor.mirror

/**
 * Pure decisions behind the self-update banner — no Android types, so the
 * update *logic* is unit-testable on the plain JVM.
 */
object UpdateLogic {

    /** Re-prompt a still-pending update no more than once a day. */
    const val REPROMPT_MS = 24L * 60 * 60 * 1000

    /** What to show for an available update. [page] is null for Play (no install page). */
    data class Offer(val versionCode: Int, val page: String?)

    /**
     * The update to offer, or null. Installs from Play ([PLAY_INSTALLER]) are
     * offered only a newer Play build, never a sideload. Everything else needs a
     * newer APK whose [apkPage] is "/test".
     */
    fun offer(
        installed: Int,
        installer: String?,
        apkVersion: Int,
        apkPage: String?,
        playVersion: Int,
    ): Offer? {
        if (installer == PLAY_INSTALLER) {
            return if (playVersion > installed) Offer(playVersion, null) else null
        }
        return if (apkVersion > installed && apkPage == "/test") Offer(apkVersion, apkPage) else null
    }

    /**
     * Whether the prompt is due again. Every new version prompts. The same
     * version re-prompts only after [REPROMPT_MS], or right away when the clock
     * moved backwards since the last prompt.
     */
    fun shouldPrompt(offered: Int, lastVersion: Int, lastAt: Long, now: Long): Boolean =
        offered != lastVersion || (now - lastAt) >= REPROMPT_MS || now < lastAt

    /**
     * Whether to show "What's new". With no version seen yet, only an update
     * (not a fresh install) shows it; otherwise a version newer than the last
     * one seen does.
     */
    fun shouldShowWhatsNew(
        current: Int,
        lastSeen: Int,
        firstInstallTime: Long,
        lastUpdateTime: Long,
    ): Boolean =
        if (lastSeen == 0) lastUpdateTime > firstInstallTime
        else current > lastSeen

    const val PLAY_INSTALLER = "com.android.vending"
}
