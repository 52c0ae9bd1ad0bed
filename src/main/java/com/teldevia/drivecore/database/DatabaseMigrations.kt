/*
 * Defines Room schema migrations; the one migration here moves version 1 to 2 by adding a nullable
 * version text column to drive_files.
 */
package com.teldevia.drivecore.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room database migration definitions
 */
object DatabaseMigrations {

    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE drive_files ADD COLUMN version TEXT")
        }
    }

}
