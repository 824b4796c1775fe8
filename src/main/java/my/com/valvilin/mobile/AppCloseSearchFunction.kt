/*
 * Binds AppViewModel.closeSearch to one receiver as a no-argument function; invoking it casts the
 * receiver and calls closeSearch.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppCloseSearchFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "closeSearch",
    "closeSearch()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AppViewModel).closeSearch()
    }
}
