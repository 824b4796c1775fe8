/*
 * Serializable result holding two flags, both false when absent.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class SaveAnswer(
    val saved: Boolean = false,
    val already: Boolean = false,
)
