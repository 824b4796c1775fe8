/*
 * Converts lock lists to and from JSON with BackupFile's shared json settings, so both directions
 * use the same format.
 */
package my.com.valvilin.mobile.backup

import kotlinx.serialization.builtins.ListSerializer

/** JSON text form of a lock list. */
object BackupKeysText {
    fun locks(l: List<BackupLock>): String =
        BackupFile.json.encodeToString(ListSerializer(BackupLock.serializer()), l)

    /** Parsed locks, or null when the text does not parse or lacks a passphrase lock or a code lock. */
    fun locks(s: String): List<BackupLock>? {
        val locks = runCatching { BackupFile.json.decodeFromString(ListSerializer(BackupLock.serializer()), s) }.getOrNull()
            ?: return null
        // Both lock kinds must be present, so an empty or one-sided list also yields null, as
        // unparseable text does.
        return locks.takeIf { list -> list.any { it.by == "passphrase" } && list.any { it.by == "code" } }
    }

}
