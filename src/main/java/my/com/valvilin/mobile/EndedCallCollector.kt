/*
 * Forwards ended calls from a flow to the model's onCallEnded handler.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.flow.FlowCollector
import my.com.valvilin.mobile.calling.EndedCall

// Passes an ended call to the model while it is active.
internal class EndedCallCollector(private val model: AppViewModel) : FlowCollector<EndedCall?> {
    override suspend fun emit(value: EndedCall?) {
        // Null means no ended call; an inactive model drops the call rather than keeping it.
        val ended = value ?: return
        if (model.active()) model.onCallEnded(ended)
    }
}
