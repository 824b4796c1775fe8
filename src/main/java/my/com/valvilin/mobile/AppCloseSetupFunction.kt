/*
 * Exposes AppViewModel.closeSetup as a one-Boolean function bound to a receiver, forwarding the
 * flag unchanged to that view model.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppCloseSetupFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    AppViewModel::class.java,
    "closeSetup",
    "closeSetup(Z)V",
    0,
),
    Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) {
        (this.receiver as AppViewModel).closeSetup(p1)
    }
}
