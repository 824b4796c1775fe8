/*
 * Runs a suspending block, turns any exception into a state error message, and always clears busy
 * afterwards.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.flow.update

internal suspend fun SoloListsViewModel.work(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        _state.update { it.copy(error = e.message ?: "Something went wrong. Try again.") }
    } finally {
        // Never leave a stuck spinner, whatever way the block ends.
        _state.update { it.copy(busy = false) }
    }
}
