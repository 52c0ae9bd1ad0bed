/*
 * Copies Drive listings into the media library and publishes progress through a status flow. Each
 * public entry point wraps its sync in trackStatus, which marks the run in syncStatus and
 * afterwards records the time and counts. incrementalSync checks for credentials, then chooses
 * between a full walk and a change-based pass based on the stored token. The full walk recurses
 * through syncFolder from the folder id "root" via the native API, while the change pass applies
 * each change to the repository. Both passes count successes in an AtomicInteger, collect per-item
 * failures, save a fresh token and return Success, PartialSuccess or Error.
 */
package com.teldevia.drivecore.repository

import com.teldevia.drivecore.api.DriveNativeApi
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.model.DriveEntry
import com.teldevia.drivecore.sync.SyncConfig
import com.teldevia.drivecore.sync.SyncFailure
import com.teldevia.drivecore.sync.SyncOperation
import com.teldevia.drivecore.sync.SyncResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import timber.log.Timber
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps no progress between calls other than syncStatus; counters and failure lists are created
 * for each run and passed down.
 */
class DriveSyncRepository(
    private val credentialsVault: CredentialsVault,
    private val mediaRepository: MediaLibraryRepository,
    private val json: Json,
    private val driveNativeApi: DriveNativeApi
) {

    /**
     * Starts idle with zero time and counts. It is replaced as a whole after each completed sync;
     * otherwise only its isRunning flag changes.
     */
    private val syncStatus = MutableStateFlow(
        SyncStatus(
            isRunning = false,
            lastSyncTime = 0L,
            totalFiles = 0,
            syncedFiles = 0
        )
    )

    /**
     * Perform incremental sync with change tracking
     */
    suspend fun performIncrementalSync(
        config: SyncConfig = SyncConfig.MEDIA_OPTIMIZED
    ): SyncResult = trackStatus { incrementalSync(config) }

    /**
     * Exceptions from reading credentials or the sync state become a retryable Error here. The
     * inner sync methods catch their own exceptions, so their results pass through unchanged.
     */
    private suspend fun incrementalSync(config: SyncConfig): SyncResult {
        return try {
            Timber.d("Starting incremental Drive sync")

            // Check if we have valid credentials
            val credentials = credentialsVault.credentials().first()
            if (credentials == null) {
                // Returns before any listing is made, and is flagged not retryable, unlike every
                // other Error this class builds.
                return SyncResult.Error(
                    message = "No credentials available",
                    isRetryable = false
                )
            }

            // Get current sync state
            val currentSyncState = getCurrentSyncState()

            // getCurrentSyncState returns a null token, so as the code stands this branch picks
            // the full walk on each call.
            if (currentSyncState.changeToken == null) {
                // First sync - perform full sync
                performFullSync(config)
            } else {
                // Incremental sync using change token
                performChangeBasedSync(currentSyncState.changeToken, config)
            }

        } catch (exception: Exception) {
            Timber.e(exception, "Error during incremental sync")
            SyncResult.Error(
                message = "Sync failed: ${exception.message}",
                isRetryable = true,
                exception = exception
            )
        }
    }

    /**
     * Perform full sync (first time or when change tracking is lost)
     */
    private suspend fun performFullSync(config: SyncConfig): SyncResult {
        return try {
            Timber.d("Performing full Drive sync")

            // The AtomicInteger lets every recursive syncFolder call add to one shared counter by
            // reference; the failure list is shared the same way.
            val syncedCount = AtomicInteger(0)
            val failures = mutableListOf<SyncFailure>()

            // Scan entire Drive starting from root
            syncFolder("root", config, syncedCount, failures)

            // Get initial change token for future incremental syncs
            val initialToken = generateInitialChangeToken()
            // Saved only after the walk returns. Folder failures are recorded rather than thrown,
            // so the token is saved after partial runs too.
            saveSyncState(SyncState(initialToken, System.currentTimeMillis()))

            if (failures.isEmpty()) {
                SyncResult.Success(syncedCount.get())
            } else {
                // totalChanges counts attempts, with each failure counted once: 40 saved and 3
                // failed gives 40 of 43. Entries rejected by shouldIncludeFile appear in neither
                // number.
                SyncResult.PartialSuccess(
                    successfulChanges = syncedCount.get(),
                    totalChanges = syncedCount.get() + failures.size,
                    failures = failures
                )
            }

        } catch (exception: Exception) {
            Timber.e(exception, "Error during full sync")
            SyncResult.Error(
                message = "Full sync failed: ${exception.message}",
                isRetryable = true,
                exception = exception
            )
        }
    }

    /**
     * Perform incremental sync using change token
     */
    private suspend fun performChangeBasedSync(changeToken: String, config: SyncConfig): SyncResult {
        return try {
            Timber.d("Performing incremental sync with change token")

            val syncedCount = AtomicInteger(0)
            val failures = mutableListOf<SyncFailure>()

            val changes = getChangesSince(changeToken, config)

            // Each change has its own try, so one failing item is logged and recorded while the
            // rest still run.
            for (change in changes) {
                try {
                    when (change.changeType) {
                        // Created or Updated
                        ChangeType.CREATED, ChangeType.UPDATED -> {
                            // Creations or updates that fail the filter are skipped without being
                            // counted, and a stored entry that no longer passes is not deleted
                            // here.
                            if (shouldIncludeFile(change.entry, config)) {
                                mediaRepository.saveEntry(change.entry)
                                syncedCount.incrementAndGet()
                            }
                        }
                        // Deleted
                        ChangeType.DELETED -> {
                            // Deletions skip the filter and are always counted, since only the id
                            // is used.
                            mediaRepository.deleteEntry(change.entry.id)
                            syncedCount.incrementAndGet()
                        }
                    }
                } catch (exception: Exception) {
                    Timber.e(exception, "Failed to process change for item ${change.entry.id}")
                    failures.add(
                        SyncFailure(
                            itemId = change.entry.id,
                            operation = when (change.changeType) {
                                ChangeType.CREATED -> SyncOperation.CREATE
                                ChangeType.UPDATED -> SyncOperation.UPDATE
                                ChangeType.DELETED -> SyncOperation.DELETE
                            },
                            error = exception.message ?: "Unknown error",
                            isRetryable = true
                        )
                    )
                }
            }

            // Update change token for next sync
            val newToken = generateNextChangeToken(changeToken)
            // Saved after the loop whether or not changes failed. The next token comes from the
            // clock, not from the old one.
            saveSyncState(SyncState(newToken, System.currentTimeMillis()))

            if (failures.isEmpty()) {
                SyncResult.Success(syncedCount.get())
            } else {
                SyncResult.PartialSuccess(
                    successfulChanges = syncedCount.get(),
                    totalChanges = syncedCount.get() + failures.size,
                    failures = failures
                )
            }

        } catch (exception: Exception) {
            Timber.e(exception, "Error during incremental sync")
            SyncResult.Error(
                message = "Incremental sync failed: ${exception.message}",
                isRetryable = true,
                exception = exception
            )
        }
    }

    /**
     * Recursively sync a folder and its contents
     */
    private suspend fun syncFolder(
        folderId: String,
        config: SyncConfig,
        syncedCount: AtomicInteger,
        failures: MutableList<SyncFailure>,
        path: String = ""
    ) {
        try {
            // A null listing is only logged as a warning and adds no failure, so that folder's
            // contents are simply absent from the counts.
            val resultJson = driveNativeApi.listChildren(folderId)
            if (resultJson != null) {
                // An unparseable listing fails the folder, as below
                val entries = DriveEntry.listFromRustJson(resultJson).getOrThrow()

                for (entry in entries) {
                    try {
                        // Check if this entry should be included based on config
                        if (shouldIncludeFile(entry, config)) {
                            mediaRepository.saveEntry(entry)
                            syncedCount.incrementAndGet()
                        }

                        // Recursively process subfolders, also when folders themselves are not kept
                        if (entry.isFolder) {
                            // The save comes first in the same try, so a folder whose save throws
                            // is recorded as failed and its subtree is never visited. The path
                            // grows by one name per level, for example "" to "/Photos" to
                            // "/Photos/Trips".
                            syncFolder(entry.id, config, syncedCount, failures, "$path/${entry.name}")
                        }

                    } catch (exception: Exception) {
                        Timber.e(exception, "Failed to sync entry ${entry.id}")
                        failures.add(
                            SyncFailure(
                                itemId = entry.id,
                                operation = SyncOperation.CREATE,
                                error = exception.message ?: "Unknown error",
                                isRetryable = true
                            )
                        )
                    }
                }
            } else {
                Timber.w("Failed to list children for folder $folderId")
            }
        } catch (exception: Exception) {
            Timber.e(exception, "Failed to sync folder $folderId")
            // Reached when listing or parsing fails. One failure under the folder id then stands
            // for all of that folder's unvisited entries.
            failures.add(
                SyncFailure(
                    itemId = folderId,
                    operation = SyncOperation.CREATE,
                    error = exception.message ?: "Unknown error",
                    isRetryable = true
                )
            )
        }
    }

    /**
     * Check if a file should be included based on sync configuration
     */
    private fun shouldIncludeFile(entry: DriveEntry, config: SyncConfig): Boolean {
        // Check folder filter
        if (entry.isFolder && !config.includeFolders) {
            // Folder and file checks run first, so a disabled kind is rejected before any size or
            // MIME test.
            return false
        }

        // Check file filter
        if (!entry.isFolder && !config.includeFiles) {
            return false
        }

        // Skip size filtering for folders
        if (entry.isFolder) {
            // A folder that passes the type check is kept whatever the size or MIME filters say.
            return true
        }

        // Check file size limits for files
        if (entry.sizeBytes < config.minFileSize || entry.sizeBytes > config.maxFileSize) {
            // Both bounds are inclusive: with minFileSize 1024, a 1024-byte file passes and a
            // 1023-byte file does not.
            return false
        }

        // Check allowed MIME types
        config.allowedMimeTypes?.let { allowed ->
            if (!allowed.any { pattern ->
                    entry.mimeType.matches(pattern.split("*").joinToString(".*") { Regex.escape(it) }.toRegex())
                }) {
                return false
            }
        }

        // Check excluded MIME types
        config.excludedMimeTypes?.let { excluded ->
            if (excluded.any { pattern ->
                    entry.mimeType.matches(pattern.split("*").joinToString(".*") { Regex.escape(it) }.toRegex())
                }) {
                // Exclusion runs after inclusion, so a type matching both lists is dropped. A null
                // or empty list excludes nothing.
                return false
            }
        }

        // Reached only by files that passed every configured filter.
        return true
    }

    /**
     * Get current sync state; always starts without a change token
     */
    private suspend fun getCurrentSyncState(): SyncState {
        // Nothing is read back, so the token is null on every call.
        return SyncState(
            changeToken = null, // First sync
            lastSyncTime = 0L
        )
    }

    /**
     * Record the sync state (currently only logged)
     */
    private suspend fun saveSyncState(state: SyncState) {
        // Only logs the values; getCurrentSyncState does not read them back.
        Timber.d("Saving sync state: changeToken=${state.changeToken}, lastSync=${state.lastSyncTime}")
    }

    /**
     * Get changes since the given change token (currently none)
     */
    private suspend fun getChangesSince(changeToken: String, config: SyncConfig): List<DriveChange> {
        // Returns an empty list whatever the token or config, so the change pass returns
        // Success(0).
        return emptyList()
    }

    /**
     * Generate initial change token for first sync
     */
    private suspend fun generateInitialChangeToken(): String {
        // Built from the current time in milliseconds, so two calls within the same millisecond
        // produce equal tokens.
        return "initial_token_${System.currentTimeMillis()}"
    }

    /**
     * Generate next change token for subsequent syncs
     */
    private suspend fun generateNextChangeToken(currentToken: String): String {
        // currentToken is not used; the result depends only on the clock.
        return "token_${System.currentTimeMillis()}"
    }

    /**
     * Runs a sync as the status reports it: running meanwhile, then the time and counts of a sync
     * that completed; a failed one leaves the last sync's values.
     */
    private suspend fun trackStatus(sync: suspend () -> SyncResult): SyncResult {
        // Set before the sync starts, so collectors see the run begin.
        syncStatus.update { it.copy(isRunning = true) }
        val result = try {
            sync()
        } finally {
            // Placed in finally, so isRunning is cleared even when sync throws or is cancelled.
            // The exception then propagates without touching the time or counts.
            syncStatus.update { it.copy(isRunning = false) }
        }
        val now = System.currentTimeMillis()
        // Success reports one number as both total and synced. PartialSuccess reports attempts and
        // successes, for example 43 and 40. Error keeps the previous sync's time and counts.
        when (result) {
            is SyncResult.Success -> syncStatus.value = SyncStatus(false, now, result.changesSynced, result.changesSynced)
            is SyncResult.PartialSuccess -> syncStatus.value = SyncStatus(false, now, result.totalChanges, result.successfulChanges)
            is SyncResult.Error -> Unit
        }
        // Returned unchanged, so callers get the same result that the status reflects.
        return result
    }

    /**
     * Get sync status and statistics
     */
    fun getSyncStatus(): Flow<SyncStatus> = syncStatus.asStateFlow()

    /**
     * Force a full resync by clearing change tokens
     */
    suspend fun forceFullSync(config: SyncConfig = SyncConfig.FULL_SYNC): SyncResult {
        // Clear existing sync state
        saveSyncState(SyncState(null, 0L))

        // Perform full sync
        return trackStatus { performFullSync(config) }
    }
}
