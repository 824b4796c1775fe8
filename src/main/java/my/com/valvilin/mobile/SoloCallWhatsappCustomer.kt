/*
 * Wraps SoloCallViewModel.whatsappCustomer as a bound function of one Long; invoke casts the
 * stored receiver and forwards the value unchanged.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class SoloCallWhatsappCustomer(viewModel: Any) :
    FunctionReferenceImpl(1, viewModel, SoloCallViewModel::class.java, "whatsappCustomer", "whatsappCustomer(J)V", 0),
    Function1<Long, Any?> {
    override fun invoke(p1: Long) {
        (this.receiver as SoloCallViewModel).whatsappCustomer(p1)
    }
}
