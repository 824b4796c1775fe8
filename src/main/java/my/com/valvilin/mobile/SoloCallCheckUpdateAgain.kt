/*
 * Wraps SoloCallViewModel.checkUpdateAgain as a bound function with no arguments; invoke casts the
 * stored receiver and forwards the call unchanged.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class SoloCallCheckUpdateAgain(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, SoloCallViewModel::class.java, "checkUpdateAgain", "checkUpdateAgain()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as SoloCallViewModel).checkUpdateAgain()
    }
}
