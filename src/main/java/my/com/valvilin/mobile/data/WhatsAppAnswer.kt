package my.com.valvilin.mobile.data

import kotlinx.serialization.Serializable

/**
 * The WhatsApp helper's reply for one row: a phone number and message, or a
 * `refused` reason when none was produced.
 */
@Serializable
data class WhatsAppAnswer(
    val phone: String? = null,
    val text: String? = null,
    val refused: String? = null,
) {
    // Shows only the refusal reason, leaving out the phone and text.
    override fun toString(): String = "WhatsAppAnswer(refused=$refused)"
}
