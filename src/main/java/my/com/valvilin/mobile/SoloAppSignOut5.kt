/*
 * Second wrapper for SoloViewModel.signOut that behaves exactly like SoloAppSignOut; invoke casts
 * the receiver and forwards the call.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class SoloAppSignOut5(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, SoloViewModel::class.java, "signOut", "signOut()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as SoloViewModel).signOut()
    }
}
