/*
 * Binds AppViewModel.callNow to one receiver as a no-argument function usable as a plain callback.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppCallNowFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "callNow",
    "callNow()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AppViewModel).callNow()
    }
}
