/*
 * Describes one serialized lock on the backup key: the way it opens, the salt and round count
 * needed to stretch the secret again, and the sealed key itself.
 */
package my.com.valvilin.mobile.backup

import kotlinx.serialization.Serializable

/**
 * One way of opening the backup key.
 *
 *  - `by == "code"` : the key is sealed by a key stretched from the recovery code and the `salt`.
 *  - `by == "passphrase"` : the key is sealed by a key stretched from the passphrase and the `salt`.
 *
 * The stretch runs for `rounds` rounds, which are stored beside the salt so the same key can be
 * stretched again when opening.
 */
@Serializable
data class BackupLock(
    val by: String,
    val salt: String,
    val rounds: Int,
    val key: Sealed,
) {
    /**
     * These are the two values of by; BackupLocks.open picks a lock by exact string equality with
     * one of them.
     */
    companion object {
        const val CODE = "code"
        const val PASSPHRASE = "passphrase"
    }
}
