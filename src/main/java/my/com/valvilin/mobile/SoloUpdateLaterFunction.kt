/*
 * Binds SoloViewModel.updateLater to one receiver as a no-argument function; the receiver must be
 * a SoloViewModel or invoke throws.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class SoloUpdateLaterFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    SoloViewModel::class.java,
    "updateLater",
    "updateLater()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as SoloViewModel).updateLater()
    }
}
