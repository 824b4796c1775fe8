/*
 * Serializable card wrapping a Lead with its history; status label, dnc and history may be
 * omitted, and the label reads from the status_label key.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomerCard(
    val lead: Lead,
    @SerialName("status_label")
    val statusLabel: String? = null,
    val dnc: Boolean = false,
    val history: List<HistoryLine> = emptyList(),
)
