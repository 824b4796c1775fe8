/*
 * Checks a picked restore file, copies it into the restore folder, and returns the copy with its
 * header and the current backend's counts, which are null when there is no backend.
 */
package my.com.valvilin.mobile

import android.app.Application
import android.net.Uri

import java.io.File

import my.com.valvilin.mobile.backup.BackupCounts
import my.com.valvilin.mobile.backup.BackupHeader
import my.com.valvilin.mobile.backup.SoloBackup

/** The picked-file read for the restore picker. */
private suspend fun pickedBackup(
    app: Application,
    uri: Uri,
    account: String,
): Triple<File, BackupHeader, BackupCounts?> {
    // A bad passphrase or a non-backup file fails here, before a byte is stored.
    app.contentResolver.openInputStream(uri)!!
        .use { SoloBackup.open(it, account) }
    // The fixed name means each pick overwrites the previous copy.
    val file = File(Graph.restoreDir(true), "picked.azbackup")
    app.contentResolver.openInputStream(uri)!!
        .use { input -> file.outputStream().use { input.copyTo(it, 65536) } }
    // The header is read again from the stored copy rather than from the picked source.
    val header = file.inputStream().use { SoloBackup.open(it, account).header }
    return Triple(file, header, Graph.soloBackend?.backupCounts())
}
