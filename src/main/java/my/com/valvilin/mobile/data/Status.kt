/*
 * The agent's calling status as the server (or the Solo backend) reports it: clocked in, paused,
 * why calling is refused right now, and the time the status was taken.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Status(
    @SerialName("clocked_in") val clockedIn: Boolean = false,
    val paused: Boolean = false,
    /** Why a lead would not be handed out now, or null when calling may go on. */
    val refused: String? = null,
    /** ISO-8601 instant of this status. */
    @SerialName("server_time") val serverTime: String? = null,
)
