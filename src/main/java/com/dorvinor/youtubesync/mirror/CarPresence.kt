package com.dorvinor.youtubesync.mirror

import java.net.URI

/**
 * Pauses the playing video when every known car reads as silent, away or gone,
 * and resumes it when a car is present again and the same video is still on
 * screen. Only what this mechanism paused is ever resumed; a user control
 * forgets the episode.
 */
class CarPresence(
    /** How long a car must read as away before it counts. */
    private val awayMs: Long = 1_000,
    /** Heartbeat silence that counts as absence. */
    private val silenceMs: Long = 7_000,
    /** How long a car must be gone before it counts. */
    private val goneMs: Long = 4_000,
) {
    /** The result of [evaluate]. */
    sealed class Action {
        /** Pause the video; [reason] is "silent", "away" or "gone", [repeat] on re-sends. */
        data class Pause(val reason: String, val repeat: Boolean = false) : Action()

        /** A car is back after OUR pause, and the video on screen is still the one held. */
        object Resume : Action()

        /** A different video is now on screen: drop the episode. */
        object Forget : Action()
    }


    private class Car(
        var lastBeat: Long,
        var awayAt: Long = -1,
        var goneAt: Long = -1,
    )

    private val cars = mutableMapOf<String, Car>()

    /** The video key we paused, or null when nothing of ours is paused. */
    private var held: String? = null

    /** True once the current absence has been answered, so it seats one pause, not
     *  one per tick. Re-arms when a car reads as present again. */
    private var handled = false

    /** The reason the currently held pause wears. */
    private var reason = ""

    val holding: Boolean get() = held != null

    /**
     * Records a heartbeat from car [id]. [here] says whether the phone reads as
     * being in the car.
     */
    fun beat(id: String, here: Boolean, now: Long) {
        val c = cars.getOrPut(id) { Car(lastBeat = now) }
        c.lastBeat = now
        if (here) {
            // Present again: clear the away and gone marks.
            c.awayAt = -1; c.goneAt = -1
        } else if (c.awayAt < 0) {
            c.awayAt = now
        }
    }

    fun gone(id: String, now: Long) {
        val c = cars[id]
        if (c != null && c.goneAt < 0) c.goneAt = now
    }

    /** A user control: the episode is forgotten and the current absence counts as answered. */
    fun userControl() { held = null; handled = true }

    /** Nothing of ours is paused any more. */
    fun nothingPaused() { held = null }

    /** Forgets all cars and the episode. */
    fun reset() { cars.clear(); held = null; handled = false }

    /**
     * The moment a car's absence counts, with its reason: the earliest of
     * lastBeat + silenceMs ("silent"), awayAt + awayMs ("away") and
     * goneAt + goneMs ("gone").
     */
    private fun deadline(c: Car): Pair<Long, String> {
        var out = (c.lastBeat + silenceMs) to "silent"
        if (c.awayAt >= 0 && c.awayAt + awayMs < out.first) out = (c.awayAt + awayMs) to "away"
        if (c.goneAt >= 0 && c.goneAt + goneMs < out.first) out = (c.goneAt + goneMs) to "gone"
        return out
    }

    /**
     * Evaluates the cars against the screen. [video] is the key of the video on
     * screen (or null when none), [playing] whether it is running.
     */
    fun evaluate(now: Long, video: String?, playing: Boolean): Action? {
        if (cars.isEmpty()) return null
        // A present car re-arms, and answers a held episode with resume or forget.
        if (cars.values.any { it.awayAt < 0 && it.goneAt < 0 && now < it.lastBeat + silenceMs }) {
            handled = false
            return held?.let { h -> held = null; if (video == h) Action.Resume else Action.Forget }
        }
        // Wait until every car's absence has run past its deadline.
        if (cars.values.any { now < deadline(it).first }) return null

        val h = held
        if (h != null) {
            // Keep the episode only while the held video is on screen; re-pause if it plays.
            return when {
                video != null && video != h -> { held = null; Action.Forget }
                playing -> Action.Pause(reason, repeat = true)
                else -> null
            }
        }

        // One pause per absence; re-arms when a car is present again.
        if (handled) return null
        handled = true
        // Only a playing video is worth pausing.
        if (playing && video != null) {
            held = video
            // The reason of the car whose deadline came last.
            reason = cars.values.map { deadline(it) }.maxBy { it.first }.second
            return Action.Pause(reason)
        }
        return null
    }
}

/**
 * The video key for "are these the same video?": the id of a Short, or the
 * matching value from a `/watch` query; null otherwise.
 */
fun videoKey(url: String): String? {
    val u = runCatching { URI(url) }.getOrNull() ?: return null
    val p = u.path ?: return null
    return when {
        p.startsWith("/shorts/") ->
            p.removePrefix("/shorts/").trimEnd(*charArrayOf()).takeIf { it.isNotEmpty() }
        p == "/watch" ->
            u.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("") }
                ?.removePrefix("")?.takeIf { it.isNotEmpty() }
        else -> null
    }
}
