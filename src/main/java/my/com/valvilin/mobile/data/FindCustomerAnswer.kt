/*
 * Serializable customer list with a more flag and optional refusal text; fields absent from input
 * decode as empty, false and null.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class FindCustomerAnswer(
    val customers: List<FoundCustomer> = emptyList(),
    val more: Boolean = false,
    val refused: String? = null,
)
