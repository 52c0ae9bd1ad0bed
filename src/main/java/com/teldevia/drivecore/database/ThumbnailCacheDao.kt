/*
 * Room access to cached thumbnails: insert, lookup by file and cache key, and deletes by file, all
 * rows, or expiry. Expiry removes rows whose expires_at is strictly before the given time, which
 * defaults to now.
 */
package com.teldevia.drivecore.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ThumbnailCacheDao {
    /**
     * REPLACE means inserting an entity whose id already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(entity: ThumbnailCacheEntity)
    @Query("SELECT * FROM thumbnail_cache WHERE file_id = :fileId AND cache_key = :cacheKey") suspend fun getByFileIdAndCacheKey(fileId: String, cacheKey: String): ThumbnailCacheEntity?
    @Query("DELETE FROM thumbnail_cache WHERE expires_at < :timestamp") suspend fun deleteExpired(timestamp: Long = System.currentTimeMillis())
    @Query("DELETE FROM thumbnail_cache WHERE file_id = :fileId") suspend fun deleteByFileId(fileId: String)
    @Query("DELETE FROM thumbnail_cache") suspend fun deleteAll()
}
