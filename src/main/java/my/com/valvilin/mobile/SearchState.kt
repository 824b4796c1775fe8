/*
 * Immutable search-screen state, where every field defaults to false or null, so SearchState()
 * starts idle with no error, results, card or message.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.data.CustomerCard
import my.com.valvilin.mobile.data.FoundCustomer

data class SearchState(
    val busy: Boolean = false,
    val error: String? = null,
    val customers: List<FoundCustomer>? = null,
    val more: Boolean = false,
    val card: CustomerCard? = null,
    val requestId: String? = null,
    val saved: String? = null,
)
