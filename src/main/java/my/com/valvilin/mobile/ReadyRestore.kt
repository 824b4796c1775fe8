/*
 * Bundles a backup file with its header and key so a restore can start.
 */
package my.com.valvilin.mobile

import java.io.File

import my.com.valvilin.mobile.backup.BackupHeader

class ReadyRestore(
    val file: File,
    val header: BackupHeader,
    val backupKey: ByteArray,
    val byCode: Boolean,
    val where: String = "file",    // where the backup came from
)
