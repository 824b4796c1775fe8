/*
 * Turns each flow signal into a model check, dropping rather than queueing signals that arrive
 * while the state isn't Home.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-runs the model's check on every signal, but only while the Home state is showing.
 */
internal class HomeStateCollector(private val model: SoloViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (model._state.value is SoloState.Home) model.check(false)
    }
}
