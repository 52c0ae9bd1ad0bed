/*
 * Runs Drive sync in the background through WorkManager and turns the repository's sync outcome
 * into a WorkManager result. The companion functions enqueue either a 4-hour periodic job or a
 * one-off job. Both carry TAG_SYNC but use different unique names, so neither replaces the other.
 * WorkManager supplies the context and parameters through assisted injection, and the vault and
 * repository come from the injector. cancelSync and isSyncRunning work on the shared tag, so they
 * cover both jobs.
 */
package com.teldevia.drivecore.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.await
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.repository.DriveSyncRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.first
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Background worker for automatic Drive synchronization
 *
 * Features:
 * - Periodic background sync
 * - Network-aware (only when connected)
 * - Automatic retry on failure
 */
class DriveSyncWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted workerParams: WorkerParameters,
    private val credentialsVault: CredentialsVault,
    private val syncRepository: DriveSyncRepository
) : CoroutineWorker(context, workerParams) {

    /**
     * Reads the first emitted credentials value, runs one incremental sync and maps its outcome to
     * success, retry or failure.
     */
    override suspend fun doWork(): Result {
        return try {
            Timber.d("Starting Drive sync worker")

            // Check if we have credentials
            val credentials = credentialsVault.credentials().first()
            // Missing credentials count as success rather than retry, so WorkManager does not keep
            // backing off until the user signs in.
            if (credentials == null) {
                Timber.w("No Drive credentials available, skipping sync")
                return Result.success()
            }

            // Perform incremental sync
            val result = syncRepository.performIncrementalSync()

            // The when is exhaustive over the three SyncResult cases, so each outcome maps to
            // exactly one Result.
            when (result) {
                is SyncResult.Success -> {
                    Timber.i("Drive sync completed successfully: ${result.changesSynced} changes")
                    Result.success()
                }
                is SyncResult.PartialSuccess -> {
                    // For example, 7/10 changes is logged here and the whole run is retried.
                    Timber.w("Drive sync partially completed: ${result.successfulChanges}/${result.totalChanges} changes")
                    // Partial success - retry later
                    Result.retry()
                }
                is SyncResult.Error -> {
                    Timber.e(result.exception, "Drive sync failed: ${result.message}")
                    // Only errors flagged retryable are rescheduled with backoff. The others end
                    // this run as failed.
                    if (result.isRetryable) {
                        Result.retry()
                    } else {
                        Result.failure()
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception thrown by the vault or the repository is treated as transient and
            // retried.
            Timber.e(e, "Unexpected error in Drive sync worker")
            Result.retry()
        }
    }

    companion object {
        const val TAG_SYNC = "drive_sync"
        const val UNIQUE_WORK_NAME = "drive_sync_worker"

        /**
         * Schedule periodic Drive sync (every 4 hours)
         */
        fun schedulePeriodicSync(context: Context) {
            // The periodic job also waits for storage that is not low. The immediate job only
            // needs a network.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresStorageNotLow(true)
                .build()

            // A 30-minute flex means each run may start in the last 30 minutes of its 4-hour
            // period.
            val syncRequest = PeriodicWorkRequestBuilder<DriveSyncWorker>(
                repeatInterval = 4,
                repeatIntervalTimeUnit = TimeUnit.HOURS,
                flexTimeInterval = 30,
                flexTimeIntervalUnit = TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .addTag(TAG_SYNC)
                .build()

            // UPDATE changes the existing periodic job with this name to the new spec instead of
            // adding a second one.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    syncRequest
                )

            Timber.d("Scheduled periodic Drive sync worker")
        }

        /**
         * Trigger immediate one-time sync
         */
        fun triggerImmediateSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val syncRequest = OneTimeWorkRequestBuilder<DriveSyncWorker>()
                .setConstraints(constraints)
                .addTag(TAG_SYNC)
                .build()

            // The separate "_immediate" name keeps this job apart from the periodic one. REPLACE
            // cancels any pending or running immediate sync and enqueues this one.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "${UNIQUE_WORK_NAME}_immediate",
                    ExistingWorkPolicy.REPLACE,
                    syncRequest
                )

            Timber.d("Triggered immediate Drive sync")
        }

        /**
         * Cancel all scheduled syncs
         */
        fun cancelSync(context: Context) {
            // Both job kinds carry TAG_SYNC, so this stops the periodic schedule and any immediate
            // sync together.
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG_SYNC)
            Timber.d("Cancelled Drive sync workers")
        }

        /**
         * Check if sync is currently running
         */
        suspend fun isSyncRunning(context: Context): Boolean {
            val workInfos = WorkManager.getInstance(context)
                .getWorkInfosByTag(TAG_SYNC)
                .await()

            // Returns true only while a tagged job is in the RUNNING state. Enqueued, blocked or
            // finished jobs count as not running.
            return workInfos.any { it.state == WorkInfo.State.RUNNING }
        }
    }
}
