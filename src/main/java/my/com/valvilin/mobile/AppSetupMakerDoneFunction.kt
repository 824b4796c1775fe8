/*
 * Exposes AppViewModel.setupMakerDone as a one-Boolean function bound to a receiver; the flag is
 * forwarded unchanged and the call returns Unit.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppSetupMakerDoneFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    AppViewModel::class.java,
    "setupMakerDone",
    "setupMakerDone(Z)V",
    0,
),
    Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) {
        (this.receiver as AppViewModel).setupMakerDone(p1)
    }
}
