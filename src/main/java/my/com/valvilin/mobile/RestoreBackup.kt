/*
 * Runs a restore from a ReadyRestore, publishes a RestoreDone outcome to the model's restored
 * value, then clears Home's restoring flag and shows Home. Account bookkeeping runs only after
 * restoreSolo returns, so a failed restore saves no keys or last-backup record.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.backup.BackupNames
import my.com.valvilin.mobile.backup.BackupProblem
import my.com.valvilin.mobile.backup.LastBackup
import my.com.valvilin.mobile.backup.SoloBackup

/**
 * Restores the chosen backup, then saves the account's backup keys and where the backup came
 * from, and turns Drive back on when the backup was picked from Drive.
 */
internal suspend fun restoreBackup(model: SoloViewModel, restore: ReadyRestore) {
    // Both failure branches say nothing changed; a BackupProblem adds its own message, while any
    // other Exception gets generic text.
    model._restored.value = try {
        val counts = Graph.local { Graph.restoreSolo(restore.file, restore.backupKey) }
        // Without an account in the header, the keys, the last-backup record and Drive are all
        // skipped.
        restore.header.account?.let { account: String ->
            // A backup restored by code leaves no passphrase keys to keep.
            model.store.saveBackupKeys(
                account,
                if (restore.byCode)
                    null
                else
                    SoloBackup.keysAfterRestoreWithPassphrase(restore.header, restore.backupKey),
            )
            model.store.saveLastBackup(
                account,
                LastBackup(restore.header.createdAt, restore.where),
            )
            // Only a restore from "drive" turns Drive back on; any other where leaves it as it is.
            if (restore.where == "drive") Graph.driveOnAfterRestore(account)
        }
        RestoreDone(BackupNames.restoredText(counts), true, restore.byCode)
    } catch (problem: BackupProblem) {
        RestoreDone("${problem.message} Nothing on this phone was changed.", false)
    } catch (e: Exception) {
        RestoreDone("The backup could not be restored. Nothing on this phone was changed.", false)
    }
    // The restore is over, so Home no longer shows it as running.
    val home = model._state.value
    if (home is SoloState.Home) model._state.value = home.copy(restoring = false)
    model.showHome()
}
