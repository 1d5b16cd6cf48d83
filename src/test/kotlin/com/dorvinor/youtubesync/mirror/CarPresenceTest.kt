/*
 * Checks CarPresence's decisions from car heartbeats: evaluate(now, video, playing) gives null
 * while nothing is due, a Pause with a reason once the last car's deadline passes, Resume only for
 * the video it paused, and Forget when the player has moved on to another video. The last test
 * checks how ServerResolver picks a server.
 */
package com.dorvinor.youtubesync.mirror

import com.dorvinor.youtubesync.mirror.CarPresence.Action.Forget
import com.dorvinor.youtubesync.mirror.CarPresence.Action.Pause
import com.dorvinor.youtubesync.mirror.CarPresence.Action.Resume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CarPresenceTest {
    /**
     * A car heard at 0 with here=true gives no pause at 6 999 and a "silent" pause at exactly 7
     * 000, so the deadline counts as reached when now equals it.
     */
    @Test fun absenceCountsAtTheLastCarsDeadlineWithItsReason() {
        val silent = CarPresence().apply { beat("a", true, 0) }
        assertNull(silent.evaluate(6_999, "v", true))
        assertEquals(Pause("silent"), silent.evaluate(7_000, "v", true))
        // b is away from 1 s, a is gone from 4.1 s: the pause waits for a and wears its reason
        val p = CarPresence().apply { beat("a", true, 0); beat("b", false, 0); gone("a", 100) }
        assertNull(p.evaluate(4_099, "v", true))
        assertEquals(Pause("gone"), p.evaluate(4_100, "v", true))
    }

    @Test fun onePausePerAbsenceAndOnlyTheHeldVideoResumes() {
        val p = CarPresence().apply { beat("a", false, 0) }
        assertEquals(Pause("away"), p.evaluate(1_000, "v", true))
        // Not playing at 1 500 needs no pause; playing again at 2 000 while the car is still away
        // gives a second pause, flagged repeat.
        assertNull(p.evaluate(1_500, "v", false))
        assertEquals(Pause("away", repeat = true), p.evaluate(2_000, "v", true))
        // After userControl the same absence pauses no more, as 2 500 shows, and the car's return
        // at 3 000 has nothing to resume.
        p.userControl()
        assertNull(p.evaluate(2_500, "v", true))
        p.beat("a", true, 3_000)
        assertNull(p.evaluate(3_000, "v", true))
        p.beat("a", false, 4_000)
        assertEquals(Pause("away"), p.evaluate(5_000, "v", true))
        // Back at 6 000 with the held video v stopped gives Resume. At 8 500 a new video w appears
        // while paused and gives Forget, so the return at 10 000 resumes nothing.
        p.beat("a", true, 6_000)
        assertEquals(Resume, p.evaluate(6_000, "v", false))
        p.beat("a", false, 7_000)
        assertEquals(Pause("away"), p.evaluate(8_000, "v", true))
        assertEquals(Forget, p.evaluate(8_500, "w", false))
        assertNull(p.evaluate(9_000, "w", true))
        p.beat("a", true, 10_000)
        assertNull(p.evaluate(10_000, "w", true))
        p.beat("a", false, 10_000)
        assertEquals(Pause("away"), p.evaluate(11_000, "w", true))
        p.beat("a", true, 12_000)
        // The car is back but the player shows x, not the held w, so the hold is dropped rather
        // than resumed.
        assertEquals(Forget, p.evaluate(12_000, "x", true))
    }

    /**
     * The explicit server wins with its trailing slash cut; null or blank falls through to the
     * last server, then to the default.
     */
    @Test fun serverIsExplicitElseLastElseDefault() {
        assertEquals("https://a.example", ServerResolver.resolve("https://a.example/", "https://b.example", "https://c.example"))
        assertEquals("https://b.example", ServerResolver.resolve(null, "https://b.example", "https://c.example"))
        assertEquals("https://c.example", ServerResolver.resolve(" ", "", "https://c.example"))
    }
}
