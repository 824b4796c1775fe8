package my.com.valvilin.mobile

import java.time.LocalTime

/**
 * The calling panel's settings in one piece.
 */
data class CallingForm(
    val retry: String,
    val attempts: String,
    val hoursOn: Boolean,
    val start: LocalTime,
    val end: LocalTime,
    val removeCallLog: Boolean,
)
