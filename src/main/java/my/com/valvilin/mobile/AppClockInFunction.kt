/*
 * Binds AppViewModel.clockIn to one receiver as a no-argument function that can be passed around
 * as a callback.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppClockInFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "clockIn",
    "clockIn()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AppViewModel).clockIn()
    }
}
