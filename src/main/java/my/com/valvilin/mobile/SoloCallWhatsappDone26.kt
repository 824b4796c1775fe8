/*
 * Second wrapper for SoloCallViewModel.whatsappDone, the same as SoloCallWhatsappDone; invoke
 * casts the receiver and forwards the nullable String.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class SoloCallWhatsappDone26(viewModel: Any) :
    FunctionReferenceImpl(1, viewModel, SoloCallViewModel::class.java, "whatsappDone", "whatsappDone(Ljava/lang/String;)V", 0),
    Function1<String?, Any?> {
    override fun invoke(p1: String?) {
        (this.receiver as SoloCallViewModel).whatsappDone(p1)
    }
}
