/*
 * Checks DriveEntry's description and date formatting, its type flags, toSealed, and parsing
 * through fromRustJson and listFromRustJson. It also checks the database migration from version 1
 * to version 2.
 */
package com.teldevia.drivecore.model

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.teldevia.drivecore.database.DatabaseMigrations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DriveEntryTest {

    private val folder = DriveEntry("f", "Films", "application/vnd.google-apps.folder", 4096, isFolder = true)
    private val video = DriveEntry("v", "a.mp4", "video/mp4", 1_572_864, "2024-03-15T12:00:00Z", parents = listOf("p1", "p2"))

    @Test
    fun descriptionSizeAndTime() {
        assertEquals("Folder", folder.getDescription())
        // 1,572,864 bytes is 1.5 × 1,048,576, shown as MB with one decimal. The expected text uses
        // String.format, so its decimal separator follows the default locale.
        assertEquals(String.format("%.1f MB", 1.5), video.getDescription())
        // 512 bytes stays in B, and a size of 0 falls back to the mime type.
        assertEquals("512 B", video.copy(sizeBytes = 512).getDescription())
        assertEquals("video/mp4", video.copy(sizeBytes = 0).getDescription())
        assertEquals("Mar 15, 2024", video.getFormattedModifiedTime())
        // A folder built without a modified time formats as Unknown.
        assertEquals("Unknown", folder.getFormattedModifiedTime())
    }

    @Test
    fun typeFlags() {
        assertTrue(video.isVideo)
        assertTrue(video.copy(mimeType = "audio/flac").isAudio)
        assertTrue(video.copy(mimeType = "image/png").isImage)
        assertTrue(video.copy(mimeType = "application/x-7z-compressed").isArchive)
        // isFolder overrides the mime type, so a folder is neither an archive nor a video.
        assertFalse(folder.copy(mimeType = "application/zip").isArchive)
        assertFalse(folder.copy(mimeType = "video/mp4").isVideo)
        // parentId is the first of the parents; the folder, built without parents, counts as root.
        assertEquals("p1", video.parentId)
        assertTrue(folder.isRoot)
        assertFalse(video.isRoot)
    }

    @Test
    fun toSealed() {
        assertEquals(SealedDriveEntry.Folder("f", "Films", "Folder"), folder.toSealed())
        // Media carries the id, name, description, mime type, size, a false flag and the parentId
        // p1.
        assertEquals(SealedDriveEntry.Media("v", "a.mp4", video.getDescription(), "video/mp4", 1_572_864, false, "p1"), video.toSealed())
    }

    @Test
    fun rustJsonParsing() {
        // The extra key doesn't stop the parse.
        val json = """{"id":"1","name":"Docs","mimeType":"application/vnd.google-apps.folder","size":null,"modifiedTime":null,
            "parents":["root"],"webContentLink":null,"webViewLink":null,"md5Checksum":null,"version":"3","extra":1}"""
        val entry = DriveEntry.fromRustJson(json).getOrThrow()
        assertTrue(entry.isFolder)
        assertEquals(listOf("root"), entry.parents)
        assertEquals("3", entry.version)
        // The second element has a video mime type and the size "12abc", which isn't a number and
        // reads as 0 bytes.
        val list = DriveEntry.listFromRustJson("[$json, ${json.replace("\"size\":null", "\"size\":\"12abc\"").replace("application/vnd.google-apps.folder", "video/mp4")}]").getOrThrow()
        assertEquals(listOf(true, false), list.map { it.isFolder })
        assertEquals(0L, list[1].sizeBytes)
        // An object with only an id makes the whole list fail, and text that isn't JSON makes a
        // single entry fail.
        assertTrue(DriveEntry.listFromRustJson("""[{"id":"1"}]""").isFailure)
        assertTrue(DriveEntry.fromRustJson("not json").isFailure)
    }

    @Test
    fun migrationOneToTwoAddsTheVersionColumn() {
        // Builds a version-1 database by hand with only id and name, adds a row and runs
        // MIGRATION_1_2 on it. The test then expects a version column that is null for the
        // existing row.
        val configuration = SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication())
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) =
                    db.execSQL("CREATE TABLE drive_files (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL)")
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            })
            .build()
        val db = FrameworkSQLiteOpenHelperFactory().create(configuration).writableDatabase
        db.execSQL("INSERT INTO drive_files (id, name) VALUES ('1', 'a')")
        DatabaseMigrations.MIGRATION_1_2.migrate(db)
        db.query("SELECT version FROM drive_files").use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertTrue(cursor.isNull(0))
        }
    }
}
