/*
 * Tests DriveCache and MediaLibraryRepository over one in-memory Room database, built for each
 * test and closed after it. It covers listing by parent, search, recents, stats, deletion and
 * playback positions.
 */
package com.teldevia.drivecore.cache

import androidx.room.Room
import com.teldevia.drivecore.database.DriveDatabase
import com.teldevia.drivecore.model.DriveEntry
import com.teldevia.drivecore.repository.MediaLibraryRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DriveCacheTest {

    private val app = RuntimeEnvironment.getApplication()
    private val database = Room.inMemoryDatabaseBuilder(app, DriveDatabase::class.java).build()
    private val cache = DriveCache(database)
    private val repository = MediaLibraryRepository(app, cache)

    private val folder = DriveEntry("f1", "Series", "application/vnd.google-apps.folder", isFolder = true, parents = listOf("root"))
    private val film = DriveEntry("v1", "A Film.mp4", "video/mp4", 5_000_000, "2024-01-01T00:00:00Z", parents = listOf("root"))
    private val newer = DriveEntry("v2", "Episode 1.mkv", "video/x-matroska", 7_000_000, "2024-02-01T00:00:00Z", parents = listOf("f1"))
    private val song = DriveEntry("a1", "Song.mp3", "audio/mpeg", 3_000_000, parents = listOf("root"))

    @After
    fun close() = database.close()

    @Test
    fun entriesAreListedByParentFoldersFirstAndSearchedByName() = runBlocking {
        cache.saveEntries(listOf(song, film, newer))
        cache.saveEntry(folder)
        // Children of root come back with the folder first, then v1 before a1, even though song
        // was saved before film. getChildren with no argument lists root.
        assertEquals(listOf("f1", "v1", "a1"), cache.getChildren("root").map { it.id })
        assertEquals(cache.getChildren("root"), cache.getChildren())
        assertEquals(listOf(newer), repository.listFolder("f1"))
        // Search matches names case-insensitively, so "episode" finds "Episode 1.mkv"; a blank
        // query returns nothing.
        assertEquals(listOf("v2"), repository.search("episode").map { it.id })
        assertEquals(emptyList<DriveEntry>(), repository.search("  "))
        // Recents put v2, modified later, ahead of v1; song and folder, which have no modified
        // time, don't appear.
        assertEquals(listOf("v2", "v1"), repository.recents().map { it.id })
        assertEquals(film, repository.getEntry("v1"))

        val stats = repository.getCacheStats()
        // There are four entries in all: two videos (the mp4 and the mkv) and one audio file.
        assertEquals(listOf(4, 2, 1), listOf(stats.totalFiles, stats.videoFiles, stats.audioFiles))
    }

    @Test
    fun entriesAreDeletedOneByOneByFolderAndAll() = runBlocking {
        cache.saveEntries(listOf(folder, film, newer, song))
        repository.deleteEntry("v1")
        assertNull(cache.getEntry("v1"))
        // Deleting by parent removes f1's children but not f1 itself, which still lists under
        // root.
        cache.deleteByParent("f1")
        assertNull(cache.getEntry("v2"))
        assertEquals(listOf("f1", "a1"), repository.listRoot().map { it.id })
        cache.clearAll()
        // clearAll empties the cache, so the stats drop to zero.
        assertEquals(0, cache.getCacheStats().totalFiles)
        assertNull(cache.getEntry("a1"))
    }

    @Test
    fun playbackPositionsResumeCompleteAndListAsContinueWatching() = runBlocking {
        // Two saves for film keep the later position and count two plays; song, at 95 of 100
        // seconds, is past 90 %.
        repository.savePlaybackPosition(film, 30_000, 100_000)
        repository.savePlaybackPosition(film, 40_000, 100_000)
        repository.savePlaybackPosition(song, 95_000, 100_000)
        repository.savePlaybackPosition(newer, 10_000, 100_000)

        val resumed = repository.resumePlayback(film)!!
        assertEquals(40_000L, resumed.positionMs)
        assertEquals(2, resumed.playCount)
        // Past 90 % a file counts as finished and is neither resumed nor continued.
        assertNull(repository.resumePlayback(song))
        assertEquals(setOf("v1", "v2"), repository.getContinueWatching().map { it.fileId }.toSet())

        // Marking a file completed sets isCompleted and removes it from continue watching; a
        // folder gets no position at all.
        repository.markAsCompleted(newer)
        assertTrue(cache.getPlaybackPosition("v2")!!.isCompleted)
        assertEquals(listOf("v1"), repository.getContinueWatching().map { it.fileId })
        repository.markAsCompleted(folder)
        assertNull(cache.getPlaybackPosition("f1"))
    }
}
