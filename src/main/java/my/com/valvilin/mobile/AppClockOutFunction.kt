/*
 * Binds AppViewModel.clockOut to one receiver as a no-argument function; each invoke casts the
 * stored receiver and calls clockOut.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppClockOutFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "clockOut",
    "clockOut()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AppViewModel).clockOut()
    }
}
