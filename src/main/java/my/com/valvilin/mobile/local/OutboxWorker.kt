/*
 * Runs the outbox flush in the background through WorkManager. schedule enqueues one unique
 * request that runs only while the network is connected. doWork calls Graph.sendQueue and turns
 * its report into success or retry. WorkManager then runs the request again with exponential
 * backoff until nothing is pending or the user is signed out.
 */
package my.com.valvilin.mobile.local

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import my.com.valvilin.mobile.Graph

/**
 * Background retry of the outbox through WorkManager, run once the network
 * is connected.
 */
class OutboxWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /** Retries when the flush fails. */
    override suspend fun doWork(): Result {
        // Any exception from sendQueue becomes null and then a retry, so a failure never ends the
        // work.
        val report = runCatching { Graph.sendQueue() }.getOrNull()
            ?: return Result.retry()
        // Items still pending: retry unless signed out.
        return if (report.pending > 0 && !report.signedOut) Result.retry()
        else Result.success()
    }

    companion object {
        /**
         * Every schedule call shares this unique-work name.
         */
        private const val NAME = "outbox"

        /** Collapses to one pending run. */
        fun schedule(ctx: Context) {
            // Retry delays start at 30 seconds and double each time, for example 30s, 60s, then
            // 120s.
            val request = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            // With KEEP, a request under this name that is already enqueued or running wins, and
            // the new one is dropped.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request)
        }
    }
}
