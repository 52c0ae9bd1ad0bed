/*
 * One saved playback position per file, keyed by file id, indexed on last_updated for recency
 * ordering and age-based deletion.
 */
package com.teldevia.drivecore.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "playback_positions",
    indices = [Index(value = ["last_updated"])]
)
data class PlaybackPositionEntity(
    @PrimaryKey val file_id: String,
    val position_ms: Long,
    val duration_ms: Long,
    @ColumnInfo(defaultValue = "0")
    val last_updated: Long = System.currentTimeMillis(),
    @ColumnInfo(defaultValue = "1")
    val play_count: Int = 1
)
