/*
 * Binds AppViewModel.enterAgain to one receiver as a function of one Long, which invoke forwards
 * unchanged to that view model.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppEnterAgainFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    AppViewModel::class.java,
    "enterAgain",
    "enterAgain(J)V",
    0,
),
    Function1<Long, Any?> {
    override fun invoke(p1: Long) {
        (this.receiver as AppViewModel).enterAgain(p1)
    }
}
