/*
 * Binds AppViewModel.signOut to one receiver as a no-argument function, targeting the same method
 * as AppSignOutFunction and AppSignOutOtherFunction.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppSignOutAnotherFunction(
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
