/*
 * The auth server's answer to a password or refresh-token sign-in.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    @SerialName("access_token") val accessToken: String,
    /** Seconds the access token stays good. */
    @SerialName("expires_in") val expiresIn: Long,
    @SerialName("refresh_token") val refreshToken: String,
    val user: AuthUser? = null,
)
