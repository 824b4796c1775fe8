/*
 * Serializable reply carrying any of a lead, an open call, a refusal or none.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NextLeadAnswer(
    val lead: Lead? = null,
    @SerialName("open_call") val openCall: OpenCall? = null,
    val refused: String? = null,
    val none: Boolean = false,
)
