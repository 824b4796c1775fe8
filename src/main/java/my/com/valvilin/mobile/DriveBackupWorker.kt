/*
 * Backs up the Solo vault to Google Drive from one uniquely named WorkManager job that runs daily.
 * doWork passes a chain of gates before handing the token, account, backend and backup keys to
 * SoloDrive.backUp: no restore, import or call in progress; a valid stored login outside preview;
 * Drive linked with keys saved; no recent Drive backup; a silent Drive token. Transient problems
 * return retry, so WorkManager's backoff reruns the job. Cases that need the user return success,
 * so the job waits for its next period. schedule and stop manage the single job through its unique
 * name.
 */
package my.com.valvilin.mobile

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import my.com.valvilin.mobile.backup.DriveLink
import my.com.valvilin.mobile.backup.DriveNeedsGoogle
import my.com.valvilin.mobile.data.AccountMode

/**
 * Periodic backup of the Solo vault to the user's Google Drive. Runs as ONE
 * unique periodic worker, on Wi-Fi only unless mobile data is allowed, with
 * exponential backoff on failure.
 */
class DriveBackupWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        // Never compete with a restore/import, and never during a call.
        if (Graph.restoring || Graph.importing || Graph.monitor.onCall.value) return Result.retry()

        val store = Graph.store
        // Preview mode skips the account mode, login and vault-opening checks and goes straight to
        // the backup target.
        if (!Graph.soloIsPreview()) {
            if (Graph.mode.value != AccountMode.SOLO || !Graph.repo.hasStoredLogin) return Result.success()
            // Check the stored login: offline retries later, a rejected or
            // missing login stops without retrying.
            try {
                Graph.repo.soloCheck(16)
            } catch (e: my.com.valvilin.mobile.data.NetworkException) {
                return Result.retry()
            } catch (e: my.com.valvilin.mobile.data.NotSignedInException) {
                return Result.success()
            } catch (e: my.com.valvilin.mobile.data.ApiException) {
                return Result.success()
            }
            // Open the vault best-effort when no backend is loaded yet.
            if (Graph.soloBackend == null) {
                // runCatching swallows any failure here; if the vault still has no backend, the
                // check before the backup returns success.
                runCatching { Graph.local { Graph.openSolo() } }
            }
        }
        val target = Graph.soloTarget() ?: return Result.success()
        val account = target.account
        if (store.driveLink(account) != DriveLink.ON) return Result.success()
        val backupKeys = store.backupKeys(account) ?: return Result.success()

        // Skip when the last Drive backup is recent, unless forced.
        val last = store.lastBackup(account)
        val manual = inputData.getBoolean(FORCE, false)
        // The force input flag bypasses this check. Otherwise a Drive backup made, for example, 5
        // h ago skips this run, while one made 21 h ago does not.
        if (!manual && last != null && last.where == "drive" &&
            System.currentTimeMillis() - last.at < RECENT_MS
        ) return Result.success()

        if (!DriveAuth.available(app)) return Result.success()
        // Errors are treated as transient and retried. A null token means the user has to act, so
        // the link is paused.
        val token = try {
            DriveAuth.silentToken(app)
        } catch (e: Exception) {
            return Result.retry()
        } ?: run {
            // No token without user interaction: pause until re-linked.
            store.saveDriveLink(account, DriveLink.PAUSED)
            return Result.success()
        }

        val backend = Graph.soloBackend ?: return Result.success()
        try {
            SoloDrive.backUp(app, token, account, backend, backupKeys)
        } catch (e: DriveNeedsGoogle) {
            store.saveDriveLink(account, DriveLink.PAUSED)
            return Result.success()
        } catch (e: Exception) {
            // Attempts 0, 1 and 2 retry with backoff. From the fourth attempt on, the job reports
            // success and waits for the next daily period.
            return if (runAttemptCount < 3) Result.retry() else Result.success()
        }
        return Result.success()
    }

    companion object {
        private const val NAME = "drive-backup"
        private const val FORCE = "force"
        /**
         * 72,000,000 ms / 3,600,000 = 20 h, which is shorter than the one-day period, so a backup
         * from the previous day does not block today's run.
         */
        private const val RECENT_MS = 72_000_000L // 20 h

        fun schedule(ctx: Context, mobileData: Boolean) {
            // The first run comes one day after scheduling. Failed runs back off exponentially,
            // starting at 15 minutes.
            val req = PeriodicWorkRequestBuilder<DriveBackupWorker>(1, TimeUnit.DAYS)
                .setConstraints(constraints(mobileData))
                .setInitialDelay(1, TimeUnit.DAYS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .build()
            // UPDATE keeps any already-enqueued work under NAME and applies the new request to it,
            // so calling schedule again never creates a second worker.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.UPDATE, req,
            )
        }

        fun stop(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
        }

        /** Only available in debug builds; always fails here. */
        fun runOnceNow(ctx: Context, mobileData: Boolean) {
            error("Debug builds only")
        }

        /**
         * Allowing mobile data accepts any connected network; otherwise only unmetered networks
         * qualify. In both cases the battery must not be low.
         */
        private fun constraints(mobileData: Boolean) = Constraints.Builder()
            .setRequiredNetworkType(
                if (mobileData) NetworkType.CONNECTED else NetworkType.UNMETERED,
            )
            .setRequiresBatteryNotLow(true)
            .build()
    }
}
