/*
 * Maps the clock-in answer, an optional refusal text and a busy flag to the button's enabled state
 * and reason. Only an explicit false disables the button with a reason, and a null or blank
 * refusal falls back to a default text.
 */
package my.com.valvilin.mobile.rules

/**
 * Whether the clock-in button is enabled, and why not when it isn't.
 */
object ClockInRule {
    data class State(
        val enabled: Boolean,
        /** Why clock-in is refused; null when enabled or busy. */
        val reason: String?,
    )

    /** [canClockIn] null means no answer yet; the button stays enabled. */
    fun state(canClockIn: Boolean?, refusal: String?, busy: Boolean): State = when {
        /**
         * Busy takes priority over any answer, so no reason is shown while busy.
         */
        busy -> State(enabled = false, reason = null)
        canClockIn == null -> State(enabled = true, reason = null)
        canClockIn -> State(enabled = true, reason = null)
        else -> State(enabled = false, reason = refusal?.takeUnless { it.isBlank() } ?: "You can't clock in right now.")
    }
}
