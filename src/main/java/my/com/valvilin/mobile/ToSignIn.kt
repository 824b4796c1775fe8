/*
 * A null day skips the clock-out, and any Throwable from it is swallowed, so this never throws.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.local.LocalBackend

/**
 * Clocks out the open working day, if there is one. A failed clock-out is ignored.
 */
internal suspend fun toSignIn(day: LocalBackend?) {
    try {
        day?.clockOut()
    } catch (t: Throwable) {
        // Best-effort: a failed clock-out is not reported.
    }
}
