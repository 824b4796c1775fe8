/*
 * Wraps SoloCallViewModel.closeSearch as a bound function with no arguments; invoke casts the
 * stored receiver and forwards the call.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class SoloCallCloseSearch(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, SoloCallViewModel::class.java, "closeSearch", "closeSearch()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as SoloCallViewModel).closeSearch()
    }
}
