/*
 * Wraps a home screen action so the screen is rebuilt from a fresh backend session afterwards, or
 * restored when it fails.
 */
package my.com.valvilin.mobile

// Runs the action, then reloads and keeps the session and moves on from it.
// On failure, unless handled, the previous home state is shown again with a message.
suspend fun AppViewModel.performAct(act: suspend () -> Unit, andFetch: Boolean, previous: UiState.Home) { try {
        act()
        // The session is fetched only after act finishes, so the new home state shows the action's
        // effect.
        val status = backend.session()
        keepSession(status)
        _state.value = UiState.Home(status)
        afterSession(status, andFetch)
    } catch (error: Exception) { if (handle(error)) return
        val fallback = if (offline(error)) "No signal. Clocking in or out, Pause and Start calling need the internet."
                       else (error.message ?: "Something went wrong")
        // The arguments to copy are positional, so they rely on the field order of UiState.Home.
        _state.value = previous.copy(previous.session, false, fallback)
    }
}
