/*
 * Serializable company record; language may be missing from the input and then decodes as null.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class Company(
    val code: String,
    val name: String,
    val timezone: String,
    val language: String? = null,
)
