/*
 * Wraps SoloViewModel.signIn as a function of two Strings; invoke casts the stored receiver and
 * passes both arguments on in the same order.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SoloAppSignIn(viewModel: Any) :
    FunctionReferenceImpl(2, viewModel, SoloViewModel::class.java, "signIn", "signIn(Ljava/lang/String;Ljava/lang/String;)V", 0),
    Function2<String, String, Any?> {
    override fun invoke(p1: String, p2: String) {
        (this.receiver as SoloViewModel).signIn(p1, p2)
    }
}
