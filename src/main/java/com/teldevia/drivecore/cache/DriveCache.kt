/*
 * Keeps Drive file metadata in database tables, with an in-memory map in front of them, and also
 * stores the sync state and playback positions. getEntry checks the map before the database. The
 * list and search queries always read the database and then refresh the map with what they return.
 * Writes go to the database first and then to the map. initialize starts a loop on the injected
 * scope that evicts expired map entries and deletes old playback positions and thumbnails. That
 * loop sets lastCacheCleanup, which getCacheStats reports.
 */
package com.teldevia.drivecore.cache

import com.teldevia.drivecore.database.DriveDatabase
import com.teldevia.drivecore.database.DriveFileEntity
import com.teldevia.drivecore.database.PlaybackPositionEntity
import com.teldevia.drivecore.database.SyncStateEntity
import com.teldevia.drivecore.model.DriveEntry
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

@Singleton
class DriveCache @Inject constructor(
    private val database: DriveDatabase,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    companion object {
        /**
         * Age is measured from when the CacheEntry was created, not from its last read, so
         * repeated hits do not keep an entry alive.
         */
        private const val MEMORY_CACHE_TTL_MS = 30 * 60 * 1000L // 30 minutes
        /**
         * The last factor is a Long, so the product of 2,592,000,000 ms does not overflow Int,
         * whose maximum is 2,147,483,647.
         */
        private const val PLAYBACK_POSITION_TTL_MS = 30 * 24 * 60 * 60 * 1000L // 30 days
        private const val CACHE_CLEANUP_INTERVAL_MS = 5 * 60 * 1000L // 5 minutes
        private const val PRELOAD_LIMIT = 100
    }
    
    /**
     * Keyed by DriveEntry id; ConcurrentHashMap lets the cleanup loop and callers on other threads
     * touch it at once.
     */
    private val memoryCache = ConcurrentHashMap<String, CacheEntry>()
    /**
     * Zero means no cleanup pass has finished yet; only cleanupExpiredEntries writes it.
     */
    private var lastCacheCleanup = 0L
    
    /**
     * timestamp defaults to construction time, so every new CacheEntry(entry) restarts the TTL
     * clock.
     */
    private data class CacheEntry(
        val entry: DriveEntry,
        val timestamp: Long = System.currentTimeMillis(),
        val accessCount: Int = 1
    ) {
        /**
         * Strict comparison: an entry exactly maxAgeMs old still counts as fresh.
         */
        fun isExpired(maxAgeMs: Long): Boolean = 
            System.currentTimeMillis() - timestamp > maxAgeMs
    }
    
    /**
     * Each call launches another loop. The first pass runs only after one full interval, and the
     * loop stops when the scope is cancelled.
     */
    fun initialize() {
        // Start periodic cache cleanup
        scope.launch {
            while (isActive) {
                delay(CACHE_CLEANUP_INTERVAL_MS)
                cleanupExpiredEntries()
            }
        }
        Timber.d("Drive cache initialized")
    }
    
    // Get file/folder from cache or fetch from database
    suspend fun getEntry(id: String): DriveEntry? {
        // Check memory cache first
        memoryCache[id]?.let { cacheEntry ->
            if (!cacheEntry.isExpired(MEMORY_CACHE_TTL_MS)) {
                // Update access count
                memoryCache[id] = cacheEntry.copy(accessCount = cacheEntry.accessCount + 1)
                // copy keeps the original timestamp, so a hit raises accessCount without extending
                // the entry's life.
                return cacheEntry.entry
            } else {
                // After removal the code falls through to the database read, which stores a
                // CacheEntry with a fresh timestamp.
                memoryCache.remove(id)
            }
        }
        
        // Fetch from database
        return withContext(Dispatchers.IO) {
            // A missing row yields null and caches nothing, so the next lookup for that id reaches
            // the database again.
            val entity = database.driveFileDao().getById(id)
            entity?.toDriveEntry()?.also { entry ->
                // Update memory cache
                memoryCache[id] = CacheEntry(entry)
            }
        }
    }
    
    // Get folder children
    suspend fun getChildren(parentId: String? = null): List<DriveEntry> {
        return withContext(Dispatchers.IO) {
            // A null parentId becomes "root", the same key preloadCache uses for top-level
            // entries.
            database.driveFileDao().getByParent(parentId ?: "root").map { entity ->
                entity.toDriveEntry().also { entry ->
                    // Add to memory cache
                    memoryCache[entry.id] = CacheEntry(entry)
                }
            }
        }
    }
    
    // Get recent media files
    suspend fun getRecentMedia(limit: Int = 50): List<DriveEntry> {
        return withContext(Dispatchers.IO) {
            database.driveFileDao().getRecentMedia(limit).map { entity ->
                entity.toDriveEntry().also { entry ->
                    memoryCache[entry.id] = CacheEntry(entry)
                }
            }
        }
    }
    
    // Search cached files
    suspend fun search(query: String): List<DriveEntry> {
        return withContext(Dispatchers.IO) {
            // The query is wrapped in % wildcards so it matches anywhere in the searched column.
            database.driveFileDao().search("%$query%").map { entity ->
                entity.toDriveEntry().also { entry ->
                    memoryCache[entry.id] = CacheEntry(entry)
                }
            }
        }
    }
    
    // Save or update entry
    suspend fun saveEntry(entry: DriveEntry) {
        withContext(Dispatchers.IO) {
            val entity = DriveFileEntity.fromDriveEntry(entry)
            // The map is updated only after the insert returns, so a failed insert leaves the map
            // unchanged.
            database.driveFileDao().insert(entity)
            memoryCache[entry.id] = CacheEntry(entry)
        }
    }
    
    // Batch save entries
    suspend fun saveEntries(entries: List<DriveEntry>) {
        withContext(Dispatchers.IO) {
            val entities = entries.map { DriveFileEntity.fromDriveEntry(it) }
            // One batch call for all rows, after which every entry gets a new timestamp in the
            // map.
            database.driveFileDao().insertAll(entities)
            entries.forEach { entry ->
                memoryCache[entry.id] = CacheEntry(entry)
            }
        }
    }
    
    // Delete entry
    suspend fun deleteEntry(id: String) {
        withContext(Dispatchers.IO) {
            database.driveFileDao().deleteById(id)
            memoryCache.remove(id)
        }
    }
    
    // Delete entries by parent (for folder deletion)
    suspend fun deleteByParent(parentId: String) {
        // The children are read before the delete so their ids can be evicted from the map; after
        // the delete there would be nothing to read. Only direct children are affected, not deeper
        // descendants.
        withContext(Dispatchers.IO) {
            // First update memory cache
            database.driveFileDao().getByParent(parentId).forEach { entity ->
                memoryCache.remove(entity.id)
            }
            // Then delete from database
            database.driveFileDao().deleteByParent(parentId)
        }
    }
    
    // Sync state management
    suspend fun getSyncState(): SyncState? {
        return withContext(Dispatchers.IO) {
            database.syncStateDao().getSyncState()?.let { entity ->
                SyncState(entity.change_token, entity.last_sync_time)
            }
        }
    }
    
    suspend fun saveSyncState(state: SyncState) {
        withContext(Dispatchers.IO) {
            val existing = database.syncStateDao().getSyncState()
            // With an existing row, only the token and last sync time change, so
            // last_full_sync_time and total_files_synced keep their values. On the first save, the
            // full-sync time equals this sync time, and the total comes from the database count
            // that getCacheStats reports.
            val entity = existing?.copy(
                change_token = state.changeToken,
                last_sync_time = state.lastSyncTime
            ) ?: SyncStateEntity(
                change_token = state.changeToken,
                last_sync_time = state.lastSyncTime,
                last_full_sync_time = state.lastSyncTime,
                total_files_synced = getCacheStats().totalFiles
            )
            database.syncStateDao().insert(entity)
        }
    }
    
    // Playback position management
    suspend fun getPlaybackPosition(fileId: String): PlaybackPosition? {
        return withContext(Dispatchers.IO) {
            database.playbackPositionDao().getByFileId(fileId)?.let { entity ->
                PlaybackPosition(
                    fileId = entity.file_id,
                    positionMs = entity.position_ms,
                    durationMs = entity.duration_ms,
                    lastUpdated = entity.last_updated,
                    playCount = entity.play_count
                )
            }
        }
    }
    
    suspend fun savePlaybackPosition(position: PlaybackPosition) {
        withContext(Dispatchers.IO) {
            // last_updated is stamped with the current time rather than position.lastUpdated, so
            // the 30-day expiry counts from the latest save.
            val entity = PlaybackPositionEntity(
                file_id = position.fileId,
                position_ms = position.positionMs,
                duration_ms = position.durationMs,
                last_updated = System.currentTimeMillis(),
                play_count = position.playCount
            )
            database.playbackPositionDao().insert(entity)
        }
    }
    
    suspend fun getRecentPlaybackPositions(limit: Int = 20): List<PlaybackPosition> {
        return withContext(Dispatchers.IO) {
            // Converts each row field by field into a PlaybackPosition, the same mapping
            // getPlaybackPosition uses.
            database.playbackPositionDao().getRecent(limit).map { entity ->
                PlaybackPosition(
                    fileId = entity.file_id,
                    positionMs = entity.position_ms,
                    durationMs = entity.duration_ms,
                    lastUpdated = entity.last_updated,
                    playCount = entity.play_count
                )
            }
        }
    }
    
    // Cache statistics
    suspend fun getCacheStats(): CacheStats {
        return withContext(Dispatchers.IO) {
            // The three counts come from separate queries. memoryCacheSize includes expired
            // entries that the cleanup loop has not yet removed.
            val totalFiles = database.driveFileDao().getCount()
            val videoCount = database.driveFileDao().getVideoCount()
            val audioCount = database.driveFileDao().getAudioCount()
            
            CacheStats(
                totalFiles = totalFiles,
                videoFiles = videoCount,
                audioFiles = audioCount,
                memoryCacheSize = memoryCache.size,
                lastCleanup = lastCacheCleanup
            )
        }
    }
    
    // Clear all cache
    suspend fun clearAll() {
        withContext(Dispatchers.IO) {
            // Playback positions and thumbnails are not touched here, so resume points survive a
            // full clear.
            database.driveFileDao().deleteAll()
            database.syncStateDao().clear()
            memoryCache.clear()
        }
    }
    
    // Private cleanup methods
    private suspend fun cleanupExpiredEntries() {
        // One timestamp serves both the playback threshold and the thumbnail expiry check, and the
        // same value is recorded as lastCacheCleanup.
        val currentTime = System.currentTimeMillis()
        
        // Clean up memory cache
        val expiredEntries = memoryCache.filter { (_, cacheEntry) ->
            cacheEntry.isExpired(MEMORY_CACHE_TTL_MS)
        }
        
        if (expiredEntries.isNotEmpty()) {
            expiredEntries.keys.forEach { memoryCache.remove(it) }
            Timber.d("Cleaned up ${expiredEntries.size} expired cache entries")
        }
        
        // Clean up old playback positions
        withContext(Dispatchers.IO) {
            // For example, with currentTime T, positions last saved more than 2,592,000,000 ms
            // before T are deleted.
            val expiredPlaybackThreshold = currentTime - PLAYBACK_POSITION_TTL_MS
            database.playbackPositionDao().deleteOlderThan(expiredPlaybackThreshold)
            
            // Clean up expired thumbnails
            database.thumbnailCacheDao().deleteExpired(currentTime)
        }
        
        // Set only after both the map and database stages complete, so an exception above leaves
        // the previous value.
        lastCacheCleanup = currentTime
    }
    
    // Preload frequently accessed data into memory
    suspend fun preloadCache() {
        withContext(Dispatchers.IO) {
            // Load recent media
            val recentMedia = database.driveFileDao().getRecentMedia(PRELOAD_LIMIT)
            recentMedia.forEach { entity ->
                val entry = entity.toDriveEntry()
                memoryCache[entry.id] = CacheEntry(entry)
            }
            
            // Load root folder children
            val rootChildren = database.driveFileDao().getByParent("root")
            // Root children may also appear among the recent media. A second put simply overwrites
            // the first, with a new timestamp.
            rootChildren.forEach { entity ->
                val entry = entity.toDriveEntry()
                memoryCache[entry.id] = CacheEntry(entry)
            }
            
            // The logged figure adds both list sizes, so an id present in both lists is counted
            // twice.
            Timber.d("Preloaded ${recentMedia.size + rootChildren.size} entries into memory cache")
        }
    }
}
