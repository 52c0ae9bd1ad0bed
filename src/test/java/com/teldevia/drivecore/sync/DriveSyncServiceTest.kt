/*
 * Runs DriveSyncService against the local Google server from signedInStandIn and checks what lands
 * in DriveCache. DriveCache uses the app's ServiceLocator database here, so stop clears it after
 * each test. The first test runs a full sync, a folder sync and then an incremental sync, in that
 * order, because the incremental sync reads the change token that the full sync stored. The second
 * test shows the Failure result when the server is gone.
 */
package com.teldevia.drivecore.sync

import com.teldevia.drivecore.api.DriveApiClient
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.cache.DriveCache
import com.teldevia.tv.ServiceLocator
import com.teldevia.tv.clearAppDatabase
import com.teldevia.tv.signedInStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DriveSyncServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val google = signedInStandIn()
    private val cache = DriveCache(ServiceLocator.getDatabase(app))
    private val service = DriveSyncService(DriveApiClient(CredentialsVault(app)), cache)

    @After
    fun stop() {
        google.stop()
        clearAppDatabase()
    }

    @Test
    fun fullSyncThenIncrementalSyncFollowTheDrive() = runBlocking {
        val films = google.addFolder("Films")
        val song = google.addFile("song.mp3", ByteArray(5))
        val clip = google.addFile("clip.mp4", ByteArray(5), films)
        assertTrue(service.isSyncNeeded())

        // Only the two root items count, the Films folder and song.mp3; clip.mp4 inside Films is
        // not fetched until syncFolder runs.
        assertEquals(2, (service.performFullSync() as DriveSyncResult.Success).filesSynced)
        assertEquals(listOf("Films", "song.mp3"), cache.getChildren("root").map { it.name })
        assertEquals("4", cache.getSyncState()!!.changeToken)
        assertFalse(service.isSyncNeeded())
        assertEquals(1, (service.syncFolder(films) as DriveSyncResult.Success).filesSynced)
        assertEquals(listOf(clip), cache.getChildren(films).map { it.id })

        google.addFile("new.mkv", ByteArray(7))
        google.remove(song)
        google.changeFile(clip, ByteArray(9))
        // Three changes: the added new.mkv, the removed song and the resized clip.
        assertEquals(3, (service.performIncrementalSync() as DriveSyncResult.Success).filesSynced)
        assertEquals(listOf("Films", "new.mkv"), cache.getChildren("root").map { it.name })
        assertEquals(9L, cache.getEntry(clip)!!.sizeBytes)
        assertEquals("7", cache.getSyncState()!!.changeToken)

        val stats = service.getSyncStats()
        // The cache now holds Films, new.mkv and clip.mp4, so three in total; two of them are
        // videos and none is audio.
        assertEquals(listOf(3, 2, 0), listOf(stats.totalFiles, stats.videoFiles, stats.audioFiles))
        assertTrue(stats.hasChangeToken)
    }

    @Test
    fun aFailedListingFailsTheSync() = runBlocking {
        // Stopping the server before any request makes the token request fail, and its message
        // becomes the Failure.
        google.stop()
        assertEquals(DriveSyncResult.Failure("Failed to get access token"), service.performFullSync())
    }
}
