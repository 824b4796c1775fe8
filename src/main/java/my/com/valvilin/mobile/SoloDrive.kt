/*
 * Backs the Solo file up to Google Drive, lists and fetches the Drive backups through DriveClient
 * at Drive's base address (a setting), and disconnects Drive. Also bridges a Play services Task
 * into a coroutine, so a caller suspends until the task's result arrives.
 */
package my.com.valvilin.mobile

import android.content.Context
import com.google.android.gms.tasks.Task
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import my.com.valvilin.mobile.backup.BackupHeader
import my.com.valvilin.mobile.backup.BackupInfo
import my.com.valvilin.mobile.backup.BackupKeys
import my.com.valvilin.mobile.backup.BackupNames
import my.com.valvilin.mobile.backup.DriveClient
import my.com.valvilin.mobile.backup.DriveKeep
import my.com.valvilin.mobile.backup.DriveLink
import my.com.valvilin.mobile.backup.LastBackup
import my.com.valvilin.mobile.data.SupabaseApi
import my.com.valvilin.mobile.local.LocalBackend
import okhttp3.HttpUrl.Companion.toHttpUrl

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the [Task] succeeds, fails or is cancelled.
 */
internal suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled task cancels the waiting coroutine instead of resuming it.
    addOnCanceledListener { cont.cancel() }
}

object SoloDrive {
    private val zone: ZoneId = ZoneId.of("Asia/Kuala_Lumpur")

    /** Runs [block] with a Drive client for [token]; blocking, so off the main thread. */
    fun <T> withDrive(ctx: Context, token: String, block: (DriveClient) -> T): T =
        block(DriveClient(SupabaseApi.defaultClient(), token, Graph.store.driveUrl().toHttpUrl()))

    /**
     * Writes a backup of [backend] locked with [keys], puts it in the app's Drive folder, moves
     * copies DriveKeep no longer keeps to the bin, and records it as the last backup.
     */
    suspend fun backUp(ctx: Context, token: String, account: String, backend: LocalBackend, keys: BackupKeys): BackupHeader =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val temp = File(Graph.restoreDir(false), "drive-$now.tmp")
            try {
                val header = temp.outputStream().buffered().use {
                    backend.writeBackup(it, keys, BackupInfo(account, Graph.versionName, now))
                }
                withDrive(ctx, token) { drive ->
                    drive.upload(drive.folder(), BackupNames.fileName(now, zone), temp, header)
                    DriveKeep.toBin(drive.backups(account), now).forEach { drive.bin(it.id) }
                }
                Graph.store.saveLastBackup(account, LastBackup(header.createdAt, LastBackup.DRIVE))
                header
            } finally {
                temp.delete()
            }
        }

    /** Drive backups stop: the link is off, the daily worker ends and Google forgets the token. */
    suspend fun disconnect(ctx: Context, account: String) {
        Graph.store.saveDriveLink(account, DriveLink.OFF)
        DriveBackupWorker.stop(ctx)
        runCatching { DriveAuth.silentToken(ctx) }.getOrNull()?.let { DriveAuth.clear(ctx, it) }
    }
}
