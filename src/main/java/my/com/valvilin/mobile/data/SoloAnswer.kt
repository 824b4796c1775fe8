/*
 * Serializable licence description whose snake_case JSON keys map to camelCase properties; both
 * day counts fall back to defaults when missing.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SoloAnswer(
    @SerialName("licence_id") val licenceId: String,
    val name: String,
    @SerialName("sign_in") val signIn: String,
    val status: String,
    @SerialName("check_every_days") val checkEveryDays: Int = 7,
    @SerialName("grace_days") val graceDays: Int = 14,
)
