/*
 * Limits wrong secrets when a backup is unlocked: after FREE wrong tries in a row, each further
 * wrong try starts a pause of PAUSE_MS, and a right one starts the count over.
 */
package my.com.valvilin.mobile.backup

class TryLimit {
    private var wrongs = 0
    private var until = 0L

    /** Milliseconds still to wait before the next try; 0 when a try may be made. */
    fun waitLeft(now: Long): Long = (until - now).coerceAtLeast(0)

    fun wrong(now: Long) {
        wrongs++
        if (wrongs >= FREE) until = now + PAUSE_MS
    }

    fun ok() {
        wrongs = 0
        until = 0
    }

    companion object {
        const val FREE = 5
        const val PAUSE_MS = 30_000L
    }
}
