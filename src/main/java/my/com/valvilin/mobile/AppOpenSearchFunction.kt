/*
 * Binds AppViewModel.openSearch to one receiver as a no-argument function; invoke casts the stored
 * receiver and calls openSearch.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppOpenSearchFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "openSearch",
    "openSearch()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AppViewModel).openSearch()
    }
}
