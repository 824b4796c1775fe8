/*
 * Serializable optional talk seconds and end time; missing fields decode as null.
 */
package my.com.valvilin.mobile.local

import kotlinx.serialization.Serializable

@Serializable
data class EndedPayload(val talkSeconds: Int? = null, val endedAt: String? = null)
