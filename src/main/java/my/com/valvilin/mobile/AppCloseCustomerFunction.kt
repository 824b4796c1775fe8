/*
 * Binds AppViewModel.closeCustomer to one receiver as a no-argument function, so callers can hold
 * the action as a plain callback.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppCloseCustomerFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "closeCustomer",
    "closeCustomer()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AppViewModel).closeCustomer()
    }
}
