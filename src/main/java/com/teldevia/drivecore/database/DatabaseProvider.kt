/*
 * Lazily creates one shared Room database; a volatile field serves later reads, and a mutex keeps
 * concurrent first calls from building two.
 */
package com.teldevia.drivecore.database

import android.content.Context
import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Room database provider
 */
object DatabaseProvider {

    @Volatile
    private var instance: DriveDatabase? = null
    private val lock = Mutex()

    suspend fun getDatabase(context: Context): DriveDatabase {
        // The second null check inside the lock stops a coroutine that queued on the mutex from
        // creating another instance.
        return instance ?: lock.withLock { instance ?: createDatabase(context).also { instance = it } }
    }

    private suspend fun createDatabase(context: Context): DriveDatabase {
        return withContext(Dispatchers.IO) {
            Room.databaseBuilder(
                context.applicationContext,
                DriveDatabase::class.java,
                "drive_database"
            )
            .addMigrations(DatabaseMigrations.MIGRATION_1_2)
            .fallbackToDestructiveMigration()
            .build()
        }
    }

    // Close database (for cleanup)
    suspend fun closeDatabase() {
        instance?.close()
        // Clearing the field makes the next getDatabase call build a fresh database.
        instance = null
    }
}
