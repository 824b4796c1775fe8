package my.com.valvilin.mobile.calling

/**
 * A finished call of this app, identified by [clientCallId].
 */
data class EndedCall(
    val clientCallId: String,
    val end: CallEnd,
    val talkSeconds: Int?,
    /**
     * Whether the answered call was removed from the call log; `null` when unknown.
     */
    val logRemoved: Boolean? = null,
)
