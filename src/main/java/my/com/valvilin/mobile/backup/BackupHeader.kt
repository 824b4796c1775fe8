/*
 * Serializable header describing one backup: format and kind, creation time, app version, schema,
 * optional account, item counts, the locks and sealed data key, and a piece number.
 */
package my.com.valvilin.mobile.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupHeader(
    val format: Int,
    /** [BACKUP] or [UPGRADE]. */
    val kind: String,
    val createdAt: Long,
    val appVersion: String,
    val schema: Int,
    val account: String? = null,
    val counts: BackupCounts,
    val locks: List<BackupLock>,
    val dataKey: Sealed,
    val piece: Int,
) {
    companion object {
        const val FORMAT = 1
        const val BACKUP = "backup"
        const val UPGRADE = "upgrade"
    }
}
