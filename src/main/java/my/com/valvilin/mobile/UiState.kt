/*
 * Models the UI as one sealed set of cases, so a when over UiState must cover them all; only Home
 * carries a session, plus a message and a call phase starting at Idle.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.data.MobileSession

sealed interface UiState {
    data object Loading : UiState

    data object NotConfigured : UiState

    data class Login(val company: String, val busy: Boolean = false, val error: String? = null) : UiState

    data class SetPassword(val loginId: String, val busy: Boolean = false, val error: String? = null) : UiState

    data class Home(
        val session: MobileSession,
        val busy: Boolean = false,
        val message: String? = null,
        val phase: CallPhase = CallPhase.Idle,
    ) : UiState

    data class LoadFailed(val message: String) : UiState
}
