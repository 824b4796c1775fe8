/*
 * Binds AppViewModel.updateLater to one receiver as a no-argument function, so the action can be
 * held as a callback.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppUpdateLaterFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "updateLater",
    "updateLater()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AppViewModel).updateLater()
    }
}
