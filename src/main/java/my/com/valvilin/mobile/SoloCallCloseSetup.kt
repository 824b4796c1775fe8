/*
 * Wraps SoloCallViewModel.closeSetup as a bound function of one Boolean; invoke casts the stored
 * receiver and forwards the flag.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class SoloCallCloseSetup(viewModel: Any) :
    FunctionReferenceImpl(1, viewModel, SoloCallViewModel::class.java, "closeSetup", "closeSetup(Z)V", 0),
    Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) {
        (this.receiver as SoloCallViewModel).closeSetup(p1)
    }
}
