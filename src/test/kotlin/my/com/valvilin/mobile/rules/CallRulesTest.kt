/*
 * Unit tests for the call flow's rule objects, run without Android: the calling-hours window read
 * in the Kuala Lumpur zone, the auto-next countdown, the clock-in button state and the call
 * screen's gates, each compared with a fixed expected value or message.
 */
package my.com.valvilin.mobile.rules

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import my.com.valvilin.mobile.data.AccountMode
import my.com.valvilin.mobile.local.SendFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Calling hours, auto-next, clock-in and the call screen's gates. */
class CallRulesTest {
    private val kl = ZoneId.of("Asia/Kuala_Lumpur")

    @Test fun callingHoursReadTheZoneStartInclusiveEndExclusive() {
        val hours = CallingHours(start = LocalTime.of(9, 0), end = LocalTime.of(21, 0))
        // 01:00Z is 09:00 in Kuala Lumpur: the first allowed minute.
        assertNull(hours.refusal(Instant.parse("2024-05-01T01:00:00Z"), kl))
        // 00:59:59Z is 08:59:59 local, one second early, so the refusal names the start time.
        assertEquals("Calling hours start at 09:00", hours.refusal(Instant.parse("2024-05-01T00:59:59Z"), kl))
        // 13:00Z is 21:00 local; the end is exclusive, so this instant is already refused.
        assertEquals("Calling hours are over for today (09:00–21:00)", hours.refusal(Instant.parse("2024-05-01T13:00:00Z"), kl))
        // Turning the window off removes the refusal at the same instant.
        assertNull(hours.copy(on = false).refusal(Instant.parse("2024-05-01T13:00:00Z"), kl))
        assertEquals("07:05", CallingHours.hhmm(LocalTime.of(7, 5)))
    }

    @Test fun autoNextClampsAndStopsOnHold() {
        // 90 is capped to 60; zero, negative seconds and hold all turn auto-next off as null.
        assertEquals(60, AutoNext.seconds(90))
        assertNull(AutoNext.seconds(0))
        assertNull(AutoNext.seconds(-5))
        assertNull(AutoNext.seconds(10, hold = true))
        assertEquals(10, AutoNext.seconds(10))
    }

    @Test fun clockInButton() {
        // Busy hides the reason; a null allowed flag enables the button; a blank reason becomes a
        // generic message.
        assertEquals(ClockInRule.State(false, null), ClockInRule.state(false, "Closed", busy = true))
        assertEquals(ClockInRule.State(true, null), ClockInRule.state(null, null, busy = false))
        assertEquals(ClockInRule.State(false, "Closed"), ClockInRule.state(false, "Closed", busy = false))
        assertEquals("You can't clock in right now.", ClockInRule.state(false, " ", busy = false).reason)
    }

    @Test fun callScreenGates() {
        assertTrue(CallScreenRules.current(solo = false, closed = false, mode = AccountMode.TEAM, myRun = 1, run = 2))
        // A solo screen is not current when the runs differ, nor in Team mode even with equal
        // runs.
        assertFalse(CallScreenRules.current(solo = true, closed = false, mode = AccountMode.SOLO, myRun = 1, run = 2))
        assertFalse(CallScreenRules.current(solo = true, closed = false, mode = AccountMode.TEAM, myRun = 1, run = 1))
        // Team dials without the solo screen's shown/in-front flags; solo needs both.
        assertTrue(CallScreenRules.mayDial(false, true, shown = false, inFront = false, away = false, searchOpen = false))
        assertFalse(CallScreenRules.mayDial(true, true, shown = true, inFront = false, away = false, searchOpen = false))
        assertFalse(CallScreenRules.mayDial(false, true, shown = true, inFront = true, away = false, searchOpen = true))
        // Only TRY_LATER outside Solo is queued.
        assertTrue(CallScreenRules.queueForLater(false, SendFailure.TRY_LATER))
        assertFalse(CallScreenRules.queueForLater(true, SendFailure.TRY_LATER))
        assertFalse(CallScreenRules.queueForLater(false, SendFailure.NEEDS_ATTENTION))
    }
}
