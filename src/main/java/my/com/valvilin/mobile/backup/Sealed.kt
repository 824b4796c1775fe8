/*
 * Holds encrypted bytes as a base64 string field for serialization. of encodes the bytes and bytes
 * decodes them back.
 */
package my.com.valvilin.mobile.backup

import java.util.Base64

import kotlinx.serialization.Serializable

/** One encrypted blob, stored as base64. */
@Serializable
data class Sealed(val data: String) {
    fun bytes(): ByteArray = Base64.getDecoder().decode(data)
    companion object {
        fun of(b: ByteArray) = Sealed(Base64.getEncoder().encodeToString(b))
    }
}
