/*
 * Wraps SoloViewModel.setNewPassword as a function of three Strings; invoke casts the stored
 * receiver and passes all three arguments through unchanged, in the same order.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SoloAppSetNewPassword(viewModel: Any) :
    FunctionReferenceImpl(3, viewModel, SoloViewModel::class.java, "setNewPassword", "setNewPassword(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", 0),
    Function3<String, String, String, Any?> {
    override fun invoke(p1: String, p2: String, p3: String) {
        (this.receiver as SoloViewModel).setNewPassword(p1, p2, p3)
    }
}
