package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A pause reason option. `needsNote` true means the reason must be
 * accompanied by a note.
 */
@Serializable
data class PauseReason(
    val id: String,
    val label: String,
    @SerialName("needs_note") val needsNote: Boolean = false,
)
