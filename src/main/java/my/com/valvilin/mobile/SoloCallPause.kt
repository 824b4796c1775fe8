/*
 * Wraps SoloCallViewModel.pause as a function of two arguments, bound to one view model instance.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import my.com.valvilin.mobile.data.PauseReason

@Suppress("FunctionName")
internal class SoloCallPause(viewModel: Any) :
    FunctionReferenceImpl(2, viewModel, SoloCallViewModel::class.java, "pause", "pause(Lmy/com/valvilin/mobile/data/PauseReason;Ljava/lang/String;)V", 0),
    Function2<PauseReason, String?, Any?> {
    /**
     * The PauseReason is required, but the String may be null; both are passed on in order without
     * checks.
     */
    override fun invoke(p1: PauseReason, p2: String?) {
        (this.receiver as SoloCallViewModel).pause(p1, p2)
    }
}
