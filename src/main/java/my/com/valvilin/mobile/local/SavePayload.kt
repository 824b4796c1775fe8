package my.com.valvilin.mobile.local

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The raw result of a call as it was captured. [callbackAt] and
 * [endedAt] are kept as their original strings rather than parsed
 * time values.
 *
 * Fields the caller didn't collect are null/false.
 *
 * [fields] carries the answers of the result form.
 *
 * [code] is the call's outcome code and is the only required field.
 *
 * [resultLabel]/[status] are the picked result row and its status value,
 * or null when there is none.
 */
@Serializable
data class SavePayload(
    val code: String,
    val notes: String? = null,
    val callbackAt: String? = null,
    val talkSeconds: Int? = null,
    val endedAt: String? = null,
    val fields: JsonObject? = null,
    val whatsapp: Boolean = false,
    val customer: String? = null,
    val resultLabel: String? = null,
    val status: String? = null,
)
