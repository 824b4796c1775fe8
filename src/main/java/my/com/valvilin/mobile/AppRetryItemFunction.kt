/*
 * Binds AppViewModel.retryItem to one receiver as a function of one Long, passed through to the
 * view model's Long parameter.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppRetryItemFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    AppViewModel::class.java,
    "retryItem",
    "retryItem(J)V",
    0,
),
    Function1<Long, Any?> {
    override fun invoke(p1: Long) {
        (this.receiver as AppViewModel).retryItem(p1)
    }
}
