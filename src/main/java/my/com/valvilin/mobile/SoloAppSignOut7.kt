/*
 * Third wrapper for SoloViewModel.signOut, the same as SoloAppSignOut and SoloAppSignOut5; invoke
 * casts the receiver and forwards the call.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class SoloAppSignOut7(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, SoloViewModel::class.java, "signOut", "signOut()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as SoloViewModel).signOut()
    }
}
