/*
 * Binds AppViewModel.findCustomer to one receiver as a function of one non-null String, which
 * invoke forwards unchanged.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppFindCustomerFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    AppViewModel::class.java,
    "findCustomer",
    "findCustomer(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (this.receiver as AppViewModel).findCustomer(p1)
    }
}
