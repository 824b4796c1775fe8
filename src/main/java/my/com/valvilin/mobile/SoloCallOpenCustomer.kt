/*
 * Wraps SoloCallViewModel.openCustomer as a bound function of one Long; invoke casts the stored
 * receiver and forwards the value.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class SoloCallOpenCustomer(viewModel: Any) :
    FunctionReferenceImpl(1, viewModel, SoloCallViewModel::class.java, "openCustomer", "openCustomer(J)V", 0),
    Function1<Long, Any?> {
    /**
     * The receiver must be a SoloCallViewModel, or the cast throws ClassCastException.
     */
    override fun invoke(p1: Long) {
        (this.receiver as SoloCallViewModel).openCustomer(p1)
    }
}
