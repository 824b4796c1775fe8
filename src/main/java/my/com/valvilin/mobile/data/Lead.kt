/*
 * Models a lead record decoded with kotlinx.serialization, mapping snake_case wire keys to Kotlin
 * properties and defaulting absent keys to null, zero or empty lists. The fields getter re-filters
 * allFields on every access, keeping only entries whose agentSees is true; solo and details are
 * never decoded and keep their defaults unless set through the constructor or copy.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so a payload without an id key fails to decode rather than producing a
 * lead.
 */
@Serializable
data class Lead(
    val id: Long,
    val name: String? = null,
    @SerialName("phone_last4") val phoneLast4: String? = null,
    val phone: String? = null,
    val status: String? = null,
    val attempts: Int = 0,
    @SerialName("callback_at") val callbackAt: String? = null,
    val campaign: String? = null,
    val product: String? = null,
    @SerialName("product_code") val productCode: String? = null,
    @SerialName("order_no") val orderNo: String? = null,
    @SerialName("order_date") val orderDate: String? = null,
    @SerialName("order_status") val orderStatus: String? = null,
    @SerialName("chs_status") val chsStatus: String? = null,
    @SerialName("net_month") val netMonth: Int? = null,
    @SerialName("other_orders") val otherOrders: String? = null,
    val results: List<ResultOption> = emptyList(),
    // Wire key "fields"; holds every field, including those the agent doesn't see.
    @SerialName("fields") val allFields: List<LeadField> = emptyList(),
    // Not from the wire.
    @kotlinx.serialization.Transient val solo: Boolean = false,
    // Not from the wire; label/value rows.
    @kotlinx.serialization.Transient val details: List<Pair<String, String>> = emptyList(),
) {
    /** Agent-visible fields only. */
    val fields: List<LeadField> get() = allFields.filter { it.agentSees }
}
