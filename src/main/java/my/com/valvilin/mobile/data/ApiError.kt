package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Error bodies come in several shapes, so every field is optional.
@Serializable
data class ApiError(
    val message: String? = null,
    @SerialName("error_description") val errorDescription: String? = null,
    val msg: String? = null,
    @SerialName("error_code") val errorCode: String? = null,
    val hint: String? = null,
)
