/*
 * Runs the download and verification of the currently available update as a WorkManager job.
 * enqueue schedules it as one unique job that waits for a suitable network and for storage and
 * battery that are not low, and it backs off exponentially from 60 seconds. cancel removes the job
 * by the same name. doWork returns success without downloading when auto-download is off or no
 * update is available, and it turns update errors into failure or retry.
 */
package com.bellavan.cue.core.update

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.bellavan.cue.core.CueApplication
import java.util.concurrent.TimeUnit

/**
 * Downloads and verifies the pending update in the background, once the network, storage and
 * battery constraints are met.
 */
class UpdateDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val application = applicationContext as? CueApplication
            ?: return Result.failure()
        val updateManager = application.graph.updateManager
        if (!updateManager.autoDownloadEnabled) return Result.success()
        val info = updateManager.available.value ?: return Result.success()
        return try {
            updateManager.downloadAndVerify(info, true) { /* background progress not surfaced */ }
            Result.success()
        } catch (e: UpdateException) {
            if (!e.retryable) return Result.failure()
            // runAttemptCount starts at 0, so with a cap of 10 the run where it is 9 gives 9 + 1
            // >= 10 and fails, which allows at most 10 runs.
            if (runAttemptCount + 1 >= RETRY_CAP) Result.failure() else Result.retry()
        }
    }

    companion object {
        private const val UNIQUE = "cue-update-download"
        private const val RETRY_CAP = 10

        fun enqueue(context: Context, allowMobileData: Boolean, replace: Boolean) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(UpdateWorkPolicy.networkType(allowMobileData))
                .setRequiresStorageNotLow(true)
                .setRequiresBatteryNotLow(true)
                .build()
            val request = OneTimeWorkRequest.Builder(UpdateDownloadWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .build()
            // Enqueuing under one unique name keeps a single download job, and replace decides how
            // an already queued job with this name is treated.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE,
                UpdateWorkPolicy.existingPolicy(replace),
                request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE)
        }
    }
}
