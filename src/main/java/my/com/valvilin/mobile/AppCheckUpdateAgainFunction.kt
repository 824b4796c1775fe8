/*
 * Binds AppViewModel.checkUpdateAgain to a stored receiver as a zero-argument function; the
 * receiver must be an AppViewModel or invoke throws.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppCheckUpdateAgainFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "checkUpdateAgain",
    "checkUpdateAgain()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AppViewModel).checkUpdateAgain()
    }
}
