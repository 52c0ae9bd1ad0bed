/*
 * Room row for sync progress; id defaults to 1, so rows built without an id share one key.
 */
package com.teldevia.drivecore.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey val id: Int = 1,
    val change_token: String?,
    val last_sync_time: Long,
    val last_full_sync_time: Long,
    val total_files_synced: Int,
    val sync_version: Int = 1
)
