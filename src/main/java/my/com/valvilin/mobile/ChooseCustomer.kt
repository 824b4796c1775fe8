/*
 * Picks a customer through the local backend, reports the outcome through proceed, then resumes
 * calling based on the session status.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.local.LocalBackend

// Chooses the customer locally; a refusal is reported and nothing else happens.
// Otherwise the search is closed and calling continues from the current status.
suspend fun AppViewModel.chooseCustomer(proceed: (String?) -> Unit, customerId: Long, local: LocalBackend) { var refusal: String? =
        try { Graph.local { local.choose(customerId) }; null }
        catch (error: Exception) { error.message ?: "This customer can't be called now." }
    // Either way proceed is called exactly once, with the refusal text or with null.
    if (refusal != null) { proceed(refusal); return }
    timer?.cancel()
    chosenId = customerId
    away = false
    _search.value = null
    // This runs before the status branch, so the caller learns of success before any clock in,
    // start or fetch.
    proceed(null)
    val status = session()?.status
    // For example, clocked in and paused leads to start, while clocked in and not paused fetches
    // the next customer.
    if (status == null) retry()
    else if (!status.clockedIn) clockIn()
    else if (status.paused) start()
    else fetchNext()
}
