package com.teldevia.drivecore.database

import android.content.Context
import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Room database provider
 */
object DatabaseProvider {

    private var instance: DriveDatabase? = null

    suspend fun getDatabase(context: Context): DriveDatabase {
        // Returns the cached instance once built; only the first call builds it.
        return instance ?: createDatabase(context).also { instance = it }
    }

    private suspend fun createDatabase(context: Context): DriveDatabase {
        return withContext(Dispatchers.IO) {
            // Uses the application context so the cached instance holds no Activity.
            Room.databaseBuilder(
                context.applicationContext,
                DriveDatabase::class.java,
                "drive_database"
            )
            .fallbackToDestructiveMigration()
            .build()
        }
    }

    // Close database (for cleanup)
    suspend fun closeDatabase() {
        instance?.close()
        instance = null
    }
}
