/*
 * Wraps AppViewModel.signIn as a three-String function bound to one receiver.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppSignInFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    3,
    receiver,
    AppViewModel::class.java,
    "signIn",
    "signIn(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
    0,
),
    Function3<String, String, String, Any?> {
    /**
     * Arguments pass through in order; a receiver that is not an AppViewModel throws
     * ClassCastException here.
     */
    override fun invoke(
        p0: String,
        p1: String,
        p2: String,
    ) {
        (this.receiver as AppViewModel).signIn(p0, p1, p2)
    }
}
