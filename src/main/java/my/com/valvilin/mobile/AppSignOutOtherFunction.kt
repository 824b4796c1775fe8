/*
 * Binds AppViewModel.signOut to one receiver as a no-argument function, with the same target and
 * signature as AppSignOutFunction.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppSignOutOtherFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "signOut",
    "signOut()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AppViewModel).signOut()
    }
}
