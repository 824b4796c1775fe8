package my.com.valvilin.mobile.data

import kotlinx.serialization.Serializable

/**
 * A call-result option: a result [code] with its display [label], plus an
 * optional [category] and [status].
 */
@Serializable
data class ResultOption(
    val code: String,
    val label: String,
    val category: String? = null,
    val status: String? = null,
)
