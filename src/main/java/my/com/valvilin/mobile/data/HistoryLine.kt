/*
 * Serializable history entry that needs at and what; result and note default to null.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryLine(
    val at: String,
    val what: String,
    val result: String? = null,
    val note: String? = null,
)
