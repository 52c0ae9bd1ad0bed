/*
 * Reads a sync_state row with id 1, as a snapshot or as a Flow that re-emits on change.
 */
package com.teldevia.drivecore.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncStateDao {
    
    @Query("SELECT * FROM sync_state WHERE id = 1")
    suspend fun getSyncState(): SyncStateEntity?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: SyncStateEntity)
    
    @Update
    suspend fun update(entity: SyncStateEntity)
    
    /**
     * Deletes every row, so both getters return null until an id-1 row is inserted again.
     */
    @Query("DELETE FROM sync_state")
    suspend fun clear()
    
    @Query("SELECT * FROM sync_state WHERE id = 1")
    fun getSyncStateFlow(): Flow<SyncStateEntity?>
}
