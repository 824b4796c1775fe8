/*
 * Decides the end of one call from two fields: a placement time, whose presence makes the call
 * active, and a flag for whether the phone went off-hook. The call ends as started when IDLE
 * follows off-hook, or as not started when tick sees more than startTimeoutMs pass without
 * off-hook. Both paths go through finish, which resets the state so later events return null.
 */
package my.com.valvilin.mobile.calling

/**
 * The complete, dependency-free decision machine for one outbound call.
 *
 * Lifecycle:
 *  - [placed] when a watched call is placed
 *  - [phoneState] whenever the phone reports idle/ringing/off-hook
 *  - [tick] once a second while a call is watched, to expire the start window
 *
 * A call is *watched* once [placed] (or [resumed]) is called and remains active
 * until it is completed or abandoned.
 */
class CallTracker(private val startTimeoutMs: Long = 30_000L) {

    private var placedAt: Long? = null
    private var offHook = false

    val active: Boolean get() = placedAt != null

    /** A fresh call was placed. */
    fun placed(atMs: Long) {
        placedAt = atMs
        offHook = false
    }

    /**
     * Resume watching a call already in progress.
     * Starts already in the talking state so the next idle transition completes it.
     */
    fun resumed(placedAtMs: Long) {
        placedAt = placedAtMs
        offHook = true
    }

    /** Call on every phone call-state change while [active]. */
    fun phoneState(state: PhoneState, atMs: Long): CallEnd? {
        val placedAtMs = placedAt ?: return null
        return when (state) {
            PhoneState.OFFHOOK -> { offHook = true; null }
            // An idle report before the call goes off-hook is ignored, so only a return to idle
            // after connecting completes it.
            PhoneState.IDLE -> if (offHook) finish(placedAtMs, atMs, started = true) else null
            PhoneState.RINGING -> null
        }
    }

    /** Call every second while [active]. Returns a missed-call completion once the start window lapses. */
    fun tick(atMs: Long): CallEnd? {
        val placedAtMs = placedAt ?: return null
        // The comparison is strict. When placed at 10 000 with the default timeout, a tick at 40
        // 000 gives exactly 30 000 and returns null, while a tick at 41 000 ends the call with
        // started false.
        if (!offHook && atMs - placedAtMs > startTimeoutMs) return finish(placedAtMs, atMs, started = false)
        return null
    }

    private fun finish(placedAtMs: Long, atMs: Long, started: Boolean): CallEnd {
        // Clearing the placement time makes active false, which stops the monitor's ticker loop
        // and turns further events into no-ops.
        placedAt = null
        offHook = false
        return CallEnd(placedAtMs = placedAtMs, endedAtMs = atMs, started = started)
    }
}
