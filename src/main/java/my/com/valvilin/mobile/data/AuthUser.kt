/*
 * A serializable value holding only a string id, via kotlinx.serialization.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(val id: String)
