/*
 * Declares the Room schema at version 3 with four entity tables and exposes one DAO per table;
 * DatabaseProvider builds and caches the instance.
 */
package com.teldevia.drivecore.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        DriveFileEntity::class,
        PlaybackPositionEntity::class,
        SyncStateEntity::class,
        ThumbnailCacheEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class DriveDatabase : RoomDatabase() {
    abstract fun driveFileDao(): DriveFileDao
    abstract fun playbackPositionDao(): PlaybackPositionDao
    abstract fun syncStateDao(): SyncStateDao
    abstract fun thumbnailCacheDao(): ThumbnailCacheDao
}
