/*
 * Holds one session's agent, company, settings, pause reasons, clock and status, decoded together
 * as one kotlinx serialization object.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileSession(
    val agent: Agent,
    val company: Company,
    val settings: AppSettings,
    @SerialName("pause_reasons") val pauseReasons: List<PauseReason> = emptyList(),
    val clock: Clock? = null,
    val status: Status,
)
