package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This crew member's clock state.
 */
@Serializable
data class Clock(
    @SerialName("clocked_in") val clockedIn: Boolean = false,
    val since: String? = null,
    /** Whether clocking in is currently allowed; [refusal] may say why not. */
    @SerialName("can_clock_in") val canClockIn: Boolean = false,
    val refusal: String? = null,
)
