/*
 * Room row for one cached thumbnail, holding its image bytes and MIME type, tied to a file and
 * cache key, with a creation time that defaults to now and a required expiry. Equality and hashing
 * are overridden because data is a ByteArray, whose default equals compares references, not
 * contents.
 */
package com.teldevia.drivecore.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "thumbnail_cache")
data class ThumbnailCacheEntity(
    @PrimaryKey val id: String,
    val file_id: String,
    val cache_key: String,
    val data: ByteArray,
    val mime_type: String,
    val created_at: Long = System.currentTimeMillis(),
    val expires_at: Long
) {
    // Timestamps are not part of equality; data is compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ThumbnailCacheEntity
        if (id != other.id) return false
        if (file_id != other.file_id) return false
        if (cache_key != other.cache_key) return false
        if (!data.contentEquals(other.data)) return false
        if (mime_type != other.mime_type) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + file_id.hashCode()
        result = 31 * result + cache_key.hashCode()
        // contentHashCode matches contentEquals in equals, so entities that compare equal also
        // hash alike.
        result = 31 * result + data.contentHashCode()
        result = 31 * result + mime_type.hashCode()
        return result
    }
}
