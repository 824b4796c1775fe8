/*
 * Turns clock ticks into customer and search card refreshes.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.flow.FlowCollector

// On each positive tick while active, refreshes the customer and the search card.
internal class ClockTickCollector(private val model: AppViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Zero or negative ticks and an inactive model do nothing; the customer refresh always
        // runs before the search card refresh.
        if (value <= 0 || !model.active()) return
        model.refreshCustomer()
        model.refreshSearchCard()
    }
}
