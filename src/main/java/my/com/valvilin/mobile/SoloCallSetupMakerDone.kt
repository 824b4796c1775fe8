/*
 * Wraps SoloCallViewModel.setupMakerDone as a bound function of one Boolean; invoke casts the
 * stored receiver and forwards the flag unchanged.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class SoloCallSetupMakerDone(viewModel: Any) :
    FunctionReferenceImpl(1, viewModel, SoloCallViewModel::class.java, "setupMakerDone", "setupMakerDone(Z)V", 0),
    Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) {
        (this.receiver as SoloCallViewModel).setupMakerDone(p1)
    }
}
