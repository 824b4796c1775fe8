/*
 * Turns stored timestamps into a licence state and decides whether another re-validation attempt
 * may run; both functions are pure, so callers keep the timestamps and pass the current clock in.
 */
package my.com.valvilin.mobile.data

// Pure logic for the trial licence cadence.
object LicenceRule {

    const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * Gate evaluation from stored values.
     * - lastOkMs: timestamp of the last successful check (0 = never).
     * - nowMs: current time (system clock).
     * - everyDays: days between normal checks (default 7).
     * - graceDays: days past the due date before hard expiry (default 14).
     *
     * Once the grace runs out the state is EXPIRED; a clock more than a day
     * earlier than the last successful check reads as DUE.
     */
    fun state(lastOkMs: Long, nowMs: Long, everyDays: Int = 7, graceDays: Int = 14): LicenceState {
        if (lastOkMs <= 0L) return LicenceState.EXPIRED
        // A clock well before the last real check needs a fresh check.
        if (nowMs < lastOkMs - DAY_MS) return LicenceState.DUE
        // A clock up to a day behind the last check gives a negative elapsed value, which still
        // counts as OK with the default cadence.
        val elapsed = nowMs - lastOkMs
        return when {
            elapsed < everyDays * DAY_MS -> LicenceState.OK
            // With the defaults, 10 days after the last check gives DUE, and 21 days or more gives
            // EXPIRED.
            elapsed < (everyDays + graceDays) * DAY_MS -> LicenceState.DUE
            else -> LicenceState.EXPIRED
        }
    }

    /** At most one re-validation attempt per 24h; a clock set back allows a retry. */
    fun tryNow(lastTryMs: Long, nowMs: Long): Boolean =
        lastTryMs <= 0L || nowMs - lastTryMs >= DAY_MS || nowMs < lastTryMs
}
