/*
 * Decodes one customer record with kotlinx.serialization; only id is required.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields become null, and the phone_last4 and order_no keys map to camelCase properties.
 */
@Serializable
data class FoundCustomer(
    val id: Long,
    val name: String? = null,
    @SerialName("phone_last4") val phoneLast4: String? = null,
    val product: String? = null,
    @SerialName("order_no") val orderNo: String? = null,
    val status: String? = null,
    val phone: String? = null,
)
