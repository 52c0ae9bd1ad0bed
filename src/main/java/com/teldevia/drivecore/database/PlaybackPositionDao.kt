/*
 * Reads and writes saved playback positions keyed by file id, including a most-recent list and
 * pruning by age.
 */
package com.teldevia.drivecore.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PlaybackPositionDao {
    
    @Query("SELECT * FROM playback_positions WHERE file_id = :fileId")
    suspend fun getByFileId(fileId: String): PlaybackPositionEntity?
    
    @Query("SELECT * FROM playback_positions ORDER BY last_updated DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 20): List<PlaybackPositionEntity>
    
    @Query("DELETE FROM playback_positions WHERE file_id = :fileId")
    suspend fun deleteByFileId(fileId: String)
    
    /**
     * Strict less-than keeps rows stamped exactly at timestamp; the last_updated index serves this
     * and getRecent.
     */
    @Query("DELETE FROM playback_positions WHERE last_updated < :timestamp")
    suspend fun deleteOlderThan(timestamp: Long)
    
    /**
     * REPLACE overwrites the row for the same file, so each file keeps one saved position.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: PlaybackPositionEntity)
    
    @Update
    suspend fun update(entity: PlaybackPositionEntity)
}
