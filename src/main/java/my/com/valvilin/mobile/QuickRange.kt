/*
 * Each constant has a display label and turns a reference day into a start/end pair that ends on
 * that day, except YESTERDAY.
 */
package my.com.valvilin.mobile

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

// Quick date ranges, each resolved against the given day.
enum class QuickRange(val label: String) {
    TODAY("Today"), YESTERDAY("Yesterday"), THIS_WEEK("This week"), LAST_7("Last 7 days"), THIS_MONTH("This month");

    /**
     * Both ends are inclusive, so LAST_7 starts six days back to span seven days. On a Wednesday,
     * THIS_WEEK starts two days earlier, on Monday.
     */
    fun dates(today: LocalDate): Pair<LocalDate, LocalDate> = when (this) {
        TODAY -> today to today
        YESTERDAY -> today.minusDays(1) to today.minusDays(1)
        THIS_WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) to today
        LAST_7 -> today.minusDays(6) to today
        THIS_MONTH -> today.withDayOfMonth(1) to today
    }
}
