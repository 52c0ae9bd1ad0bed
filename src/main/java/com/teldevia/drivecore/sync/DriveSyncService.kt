package com.teldevia.drivecore.sync

import com.teldevia.drivecore.api.DriveApiClient
import com.teldevia.drivecore.cache.DriveCache
import com.teldevia.drivecore.cache.SyncState
import com.teldevia.drivecore.model.DriveEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

// Entries whose parents include the configured root folder are re-parented to "root".
private fun DriveEntry.normalizeForRoot(rootFolderId: String?): DriveEntry {
  // A null or blank id means no remapping.
  if (rootFolderId.isNullOrBlank()) return this
  if (parents.isEmpty()) return this
  return if (parents.contains(rootFolderId)) {
    // Other parents are dropped: ["x", rootFolderId] becomes ["root"].
    copy(parents = listOf("root"))
  } else {
    this
  }
}

/**
 * Service for synchronizing Google Drive metadata to local cache
 * Handles full sync, incremental sync, and change tracking
 */
class DriveSyncService(
    private val driveApiClient: DriveApiClient,
    private val driveCache: DriveCache
) {

    /**
     * Perform full sync: fetch all files from Drive and save to cache
     * @param maxFiles Maximum number of files to fetch (default 1000)
     * @param onProgress Callback for progress updates (syncedCount, totalCount)
     */
    suspend fun performFullSync(
        maxFiles: Int = 1000,
        onProgress: ((Int, Int) -> Unit)? = null
    ): DriveSyncResult = withContext(Dispatchers.IO) {
        try {
            Timber.d("Starting full Drive sync...")

            // A failed root lookup does not stop the sync; it yields null, and entries without a
            // parent are then saved as they are.
            val rootFolderId = driveApiClient.getRootFolderId().getOrNull()

            // Fetch all files from Drive
            val filesResult = driveApiClient.listAllFiles(null, maxFiles)

            if (filesResult.isFailure) {
                val error = filesResult.exceptionOrNull()
                Timber.e(error, "Failed to fetch Drive files")
                return@withContext DriveSyncResult.Failure(error?.message ?: "Unknown error")
            }

            val files = filesResult.getOrThrow()
            Timber.d("Fetched ${files.size} files from Drive, saving to database...")
            
            // Save each file to database
            var savedCount = 0
            // A failure saving one entry is logged and skipped, so savedCount can end below
            // files.size. Progress fires only after a successful save, so the last callback may
            // report fewer than the total.
            files.forEach { file ->
                try {
                    driveCache.saveEntry(file.normalizeForRoot(rootFolderId))
                    savedCount++
                    onProgress?.invoke(savedCount, files.size)
                } catch (e: Exception) {
                    Timber.e(e, "Error saving entry ${file.name}")
                }
            }
            
            // Get and save the changes token for incremental sync
            val changesToken = driveApiClient.getStartPageToken().getOrNull()
            // Sync state is written even when the token lookup failed. A null changeToken then
            // makes the next incremental sync fall back to a full sync.
            driveCache.saveSyncState(
                SyncState(
                    changeToken = changesToken,
                    lastSyncTime = System.currentTimeMillis()
                )
            )
            
            Timber.d("Full sync complete: saved $savedCount files")
            
            DriveSyncResult.Success(
                filesSynced = savedCount,
                totalFiles = files.size,
                message = "Synced $savedCount files from Google Drive"
            )
        } catch (e: Exception) {
            Timber.e(e, "Error during full sync")
            DriveSyncResult.Failure(e.message ?: "Sync failed")
        }
    }
    
    /**
     * Perform incremental sync: fetch only changes since last sync
     * @param onProgress Callback for progress updates (processedCount, totalCount)
     */
    suspend fun performIncrementalSync(
        onProgress: ((Int, Int) -> Unit)? = null
    ): DriveSyncResult = withContext(Dispatchers.IO) {
        try {
            val syncState = driveCache.getSyncState()
            val changeToken = syncState?.changeToken
            
            // A missing sync state and a missing token are treated alike. The fallback runs a full
            // sync with its default limit of 1000 files.
            if (changeToken == null) {
                Timber.d("No change token found, performing full sync instead")
                return@withContext performFullSync(onProgress = onProgress)
            }
            
            Timber.d("Starting incremental sync from token: $changeToken")

            // As in a full sync, a failed root lookup leaves parentless entries unchanged.
            val rootFolderId = driveApiClient.getRootFolderId().getOrNull()

            // Fetch changes since last sync
            val changesResult = driveApiClient.getChanges(changeToken)
            
            if (changesResult.isFailure) {
                val error = changesResult.exceptionOrNull()
                Timber.e(error, "Failed to fetch changes")
                return@withContext DriveSyncResult.Failure("Failed to fetch changes")
            }
            
            val changes = changesResult.getOrThrow()
            Timber.d("Processing ${changes.changes.size} changes...")
            
            // Process each change
            var savedCount = 0
            var deletedCount = 0
            
            changes.changes.forEachIndexed { index, change ->
                try {
                    // A removed change is deleted even if it also carries file data. A change that
                    // is neither removed nor carries a file is neither saved nor deleted, but
                    // still counts toward progress.
                    if (change.removed) {
                        // File was deleted
                        driveCache.deleteEntry(change.fileId)
                        deletedCount++
                    } else if (change.file != null) {
                        // File was added or modified
                        val entry = change.file.toDriveEntry()
                        driveCache.saveEntry(entry.normalizeForRoot(rootFolderId))
                        savedCount++
                    }
                    
                    // Progress follows the change index, not the success count. A change that
                    // throws skips its callback, so the reported counts can jump.
                    onProgress?.invoke(index + 1, changes.changes.size)
                } catch (e: Exception) {
                    Timber.e(e, "Error processing change for ${change.fileId}")
                }
            }
            
            // Save the new change token
            driveCache.saveSyncState(
                SyncState(
                    changeToken = changes.newStartPageToken ?: changeToken,
                    lastSyncTime = System.currentTimeMillis()
                )
            )
            
            Timber.d("Incremental sync complete: $savedCount saved, $deletedCount deleted")
            
            // syncedCount adds saves and deletes. totalCount includes changes that were skipped or
            // that failed.
            DriveSyncResult.Success(
                filesSynced = savedCount + deletedCount,
                totalFiles = changes.changes.size,
                message = "Synced ${changes.changes.size} changes from Google Drive"
            )
        } catch (e: Exception) {
            Timber.e(e, "Error during incremental sync")
            DriveSyncResult.Failure(e.message ?: "Incremental sync failed")
        }
    }
    
    /**
     * Sync specific folder and its contents
     * @param folderId The folder ID to sync
     * @param maxFiles Maximum number of files to fetch
     * @param onProgress Callback for progress updates (processedCount, totalCount)
     */
    suspend fun syncFolder(
        folderId: String,
        maxFiles: Int = 500,
        onProgress: ((Int, Int) -> Unit)? = null
    ): DriveSyncResult = withContext(Dispatchers.IO) {
        try {
            Timber.d("Syncing folder: $folderId")
            
            // Fetch files in the specific folder
            val filesResult = driveApiClient.listAllFiles(folderId, maxFiles)
            
            // The underlying error is neither logged nor passed on here.
            if (filesResult.isFailure) {
                return@withContext DriveSyncResult.Failure("Failed to fetch folder contents")
            }
            
            val files = filesResult.getOrThrow()
            val rootFolderId = driveApiClient.getRootFolderId().getOrNull()

            // Save files to database
            var savedCount = 0
            files.forEachIndexed { index, file ->
                try {
                    driveCache.saveEntry(file.normalizeForRoot(rootFolderId))
                    savedCount++
                    onProgress?.invoke(index + 1, files.size)
                } catch (e: Exception) {
                    Timber.e(e, "Error saving entry ${file.name}")
                }
            }
            
            Timber.d("Folder sync complete: saved $savedCount files")
            
            // A folder sync never writes sync state, so it does not move the change token or
            // lastSyncTime, and isSyncNeeded is unaffected by it.
            DriveSyncResult.Success(
                filesSynced = savedCount,
                totalFiles = files.size,
                message = "Synced folder: $savedCount files"
            )
        } catch (e: Exception) {
            Timber.e(e, "Error syncing folder")
            DriveSyncResult.Failure(e.message ?: "Folder sync failed")
        }
    }
    
    /**
     * Check if sync is needed (e.g., first time or cache is old)
     */
    suspend fun isSyncNeeded(maxAgeMs: Long = 60 * 60 * 1000): Boolean {
        val syncState = driveCache.getSyncState()
        // With no stored state, lastSync is 0, so the elapsed time equals the current epoch millis
        // and is always above the default one-hour maxAgeMs of 3,600,000.
        val lastSync = syncState?.lastSyncTime ?: 0
        // The comparison is strict, so a cache exactly maxAgeMs old still counts as fresh.
        return (System.currentTimeMillis() - lastSync) > maxAgeMs
    }
    
    /**
     * Get sync statistics
     */
    suspend fun getSyncStats(): SyncStats {
        val syncState = driveCache.getSyncState()
        val cacheStats = driveCache.getCacheStats()
        
        // A lastSyncTime of 0 means no sync state has been stored.
        return SyncStats(
            lastSyncTime = syncState?.lastSyncTime ?: 0,
            totalFiles = cacheStats.totalFiles,
            videoFiles = cacheStats.videoFiles,
            audioFiles = cacheStats.audioFiles,
            hasChangeToken = syncState?.changeToken != null
        )
    }
}
