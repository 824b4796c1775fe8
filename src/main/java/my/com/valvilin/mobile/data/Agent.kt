/*
 * Serializable agent record; JSON key login_id fills loginId, and every field must be present.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Agent(
    val id: String,
    @SerialName("login_id") val loginId: String,
    val name: String,
)
