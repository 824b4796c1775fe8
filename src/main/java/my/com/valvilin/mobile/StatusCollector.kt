/*
 * Feeds status updates into the model's state flow, replacing only the status inside the home
 * session.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import my.com.valvilin.mobile.data.Status

// Puts each non-null status into the session shown on the home state.
internal class StatusCollector(private val model: AppViewModel) : FlowCollector<Status?> {
    /**
     * A null emission leaves the state as it is rather than clearing the shown status.
     */
    override suspend fun emit(value: Status?) { val fresh = value ?: return
        // States other than home pass through untouched, so a status that arrives then is dropped.
        model._state.update { state -> if (state is UiState.Home) state.copy(session = state.session.copy(status = fresh)) else state }
    }
}
