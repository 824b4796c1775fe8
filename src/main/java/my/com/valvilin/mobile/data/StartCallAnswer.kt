/*
 * Serializable reply to starting a call, carrying call id, phone number and refusal text, each
 * null when absent from the payload.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartCallAnswer(
    @SerialName("call_id") val callId: Long? = null,
    val phone: String? = null,
    val refused: String? = null,
) {
    // The phone number is left out of the text form.
    override fun toString(): String = "StartCallAnswer(callId=$callId, refused=$refused)"
}
