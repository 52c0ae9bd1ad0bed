/*
 * Row type for the drive_files cache, with conversions to and from the DriveEntry model; column
 * names are the snake_case property names used by the DAO queries.
 */
package com.teldevia.drivecore.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.teldevia.drivecore.model.DriveEntry

/**
 * The defaultValue of 0 on the timestamps applies only to rows written in SQL without those
 * columns; Kotlin construction uses the current time.
 */
@Entity(tableName = "drive_files")
data class DriveFileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val mime_type: String,
    val size_bytes: Long,
    val modified_time: String,
    val is_folder: Boolean,
    val parent_id: String?,
    val web_content_link: String?,
    val web_view_link: String?,
    val md5_checksum: String?,
    val version: String?,
    @ColumnInfo(defaultValue = "0")
    val created_at: Long = System.currentTimeMillis(),
    @ColumnInfo(defaultValue = "0")
    val updated_at: Long = System.currentTimeMillis()
) {
    /**
     * Arguments are positional: a null parent_id becomes an empty list, otherwise a one-item list,
     * and both timestamps are dropped.
     */
    fun toDriveEntry(): DriveEntry {
        return DriveEntry(
            this.id,
            this.name,
            this.mime_type,
            this.size_bytes,
            this.modified_time,
            this.is_folder,
            this.parent_id?.let { listOf(it) } ?: emptyList(),
            this.web_content_link,
            this.web_view_link,
            this.md5_checksum,
            this.version
        )
    }

    companion object {
        /**
         * No existing row is read, so created_at always takes its default of the current time;
         * updated_at is also set to now.
         */
        fun fromDriveEntry(entry: DriveEntry): DriveFileEntity {
            return DriveFileEntity(
                id = entry.id,
                name = entry.name,
                mime_type = entry.mimeType,
                size_bytes = entry.sizeBytes,
                modified_time = entry.modifiedTime,
                is_folder = entry.isFolder,
                parent_id = entry.parentId,
                web_content_link = entry.webContentLink,
                web_view_link = entry.webViewLink,
                md5_checksum = entry.md5Checksum,
                version = entry.version,
                updated_at = System.currentTimeMillis()
            )
        }
    }
}
