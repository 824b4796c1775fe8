/*
 * Wraps a search step so that a failure is reported in the search state instead of escaping,
 * unless handle claims it first.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.flow.update

/** Runs a search step; an unhandled failure ends the search with an error message. */
suspend fun AppViewModel.searchingWork(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        if (handle(e)) return
        _search.update {
            // Shows the no-signal text only for offline failures when solo is false; otherwise it
            // shows the exception message, or the generic text.
            it?.copy(busy = false, error = if (offline(e) && !solo) "No signal. Search customer needs the internet. Try again." else e.message ?: "Something went wrong. Try again.")
        }
    }
}
