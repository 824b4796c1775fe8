package my.com.valvilin.mobile.local

/*
 * Why sending a saved call did not go through.
 */

enum class SendFailure {
    /** The send isn't confirmed yet and can be retried later. */
    TRY_LATER,

    /** The send was rejected and needs a manual fix; the call stays saved on the phone. */
    NEEDS_ATTENTION,

    /** The send was paused because there is no signed-in session. */
    SIGNED_OUT,
}
