/*
 * Decides whether a call may be placed at a given instant. It converts the instant to the local
 * time of day in the zone and compares that time with a window that includes start and excludes
 * end. It returns a refusal message when the time falls outside the window.
 */
package my.com.valvilin.mobile.rules

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Calling hours: no calls before [start] and none from [end] onward, read in the given zone.
 */
data class CallingHours(
    val on: Boolean = true,
    val start: LocalTime = LocalTime.of(9, 0),
    val end: LocalTime = LocalTime.of(21, 0),
) {
    fun refusal(now: Instant, zone: ZoneId): String? {
        // When off, every instant passes with no refusal.
        if (!on) return null
        val t = now.atZone(zone).toLocalTime()
        return when {
            t < start -> "Calling hours start at ${hhmm(start)}"
            // With the default hours, 21:00 exactly is refused here because end is exclusive.
            t >= end -> "Calling hours are over for today (${hhmm(start)}–${hhmm(end)})"
            else -> null
        }
    }

    companion object {
        fun hhmm(t: LocalTime): String = "%02d:%02d".format(t.hour, t.minute)
    }
}
