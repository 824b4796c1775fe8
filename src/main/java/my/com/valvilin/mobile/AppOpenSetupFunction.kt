/*
 * Binds AppViewModel.openSetup to one receiver as a no-argument function; invoke casts the stored
 * receiver and calls openSetup.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppOpenSetupFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "openSetup",
    "openSetup()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AppViewModel).openSetup()
    }
}
