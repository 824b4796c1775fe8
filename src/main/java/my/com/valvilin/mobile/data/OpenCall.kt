/*
 * Serializable call record mapping snake_case keys; endedAt may be absent and defaults to null,
 * others are required.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpenCall(
    @SerialName("call_id") val callId: Long,
    @SerialName("client_call_id") val clientCallId: String,
    @SerialName("started_at") val startedAt: String,
    @SerialName("ended_at") val endedAt: String? = null,
)
