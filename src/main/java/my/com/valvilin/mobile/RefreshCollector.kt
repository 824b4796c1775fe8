/*
 * Reacts to a Unit signal by running three model refreshes one after another.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.flow.FlowCollector

// On each emission while the model is active, refreshes the clock, today and calling, in that order.
internal class RefreshCollector(private val model: AppViewModel) : FlowCollector<Unit> {
    /**
     * An inactive model skips all three refreshes, and nothing is kept for later.
     */
    override suspend fun emit(value: Unit) { if (!model.active()) return
        model.refreshClock()
        model.refreshToday()
        model.refreshCalling()
    }
}
