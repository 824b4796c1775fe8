package my.com.valvilin.mobile.calling

/**
 * How one watched call ended: when it was placed and ended (ms since epoch), and whether the phone
 * went off-hook ([started]) before it did.
 */
data class CallEnd(val placedAtMs: Long, val endedAtMs: Long, val started: Boolean)
