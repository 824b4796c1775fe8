/*
 * Turns the auto-next setting into a countdown length, clamping it to 0..60, with no countdown at
 * zero or on hold.
 */
package my.com.valvilin.mobile.rules

/**
 * Seconds to count down before moving on to the next customer: the setting, kept within
 * 0..60. Returns null when the setting is 0 or the countdown is on [hold].
 */
object AutoNext {
    fun seconds(setting: Int, hold: Boolean = false): Int? =
        setting.coerceIn(0, 60).takeIf { it > 0 && !hold }
}
