/*
 * Runs DriveSyncWorker through WorkManager's test driver and checks the shared app cache and
 * DriveSyncRepository's status. useAppWorkManager sets up the driver with the app's worker
 * factory, and the worker talks to the local Google server. Each test enqueues work with
 * triggerImmediateSync and waits for it with finishedWork. stop clears the database afterwards,
 * because ServiceLocator keeps it between tests. The cases cover a media sync seen while running
 * and after it finishes, the periodic work that app start schedules and its cancellation, missing
 * or failing credentials, and forced full syncs through the repository with different SyncConfig
 * values.
 */
package com.teldevia.drivecore.sync

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.teldevia.drivecore.DriveCoreConfig
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.auth.DriveCredentials
import com.teldevia.tv.ServiceLocator
import com.teldevia.tv.clearAppDatabase
import com.teldevia.tv.finishedWork
import com.teldevia.tv.triggerImmediateSync
import com.teldevia.tv.useAppWorkManager
import com.teldevia.tv.signedInStandIn
import com.teldevia.tv.waitFor
import kotlinx.coroutines.flow.first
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
class DriveSyncWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val google = signedInStandIn()
    private val cache = ServiceLocator.getDriveCache()
    private val repository = ServiceLocator.getDriveSyncRepository()
    /**
     * One mebibyte, 1,048,576 bytes.
     */
    private val mb = 1 shl 20

    init {
        useAppWorkManager()
    }

    @After
    fun stop() {
        google.stop()
        clearAppDatabase()
    }

    @Test
    fun immediateSyncBringsTheDrivesMediaIntoTheCache() = runBlocking {
        val music = google.addFolder("Music")
        google.addFile("film.mp4", ByteArray(mb))
        // One byte under a mebibyte, so trailer.mp4 is left out of the cache below, while film.mp4
        // at exactly one mebibyte is kept.
        google.addFile("trailer.mp4", ByteArray(mb - 1))
        google.addFile("pack.zip", ByteArray(mb))
        google.addFile("notes.txt", ByteArray(mb))
        val song = google.addFile("song.mp3", ByteArray(2 * mb), music)

        // Holding the server object's lock keeps the work RUNNING long enough to see both the
        // WorkManager state and the repository's isRunning flag. The lock is released before
        // finishedWork waits for the end.
        val info = synchronized(google) {
            // The stand-in answers no request while the test holds it, so the sync stays running.
            val id = triggerImmediateSync()
            waitFor { WorkManager.getInstance(app).getWorkInfoById(id).get()!!.takeIf { it.state == WorkInfo.State.RUNNING } }
            // Both the worker's own check and the status flow must report a running sync; waitFor
            // idles the main looper between polls.
            waitFor { runBlocking { DriveSyncWorker.isSyncRunning(app) && repository.getSyncStatus().first().isRunning }.takeIf { it } }
            id
        }.let { id -> finishedWork(id) }

        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        // Of the four root files, only film.mp4 and pack.zip are cached; trailer.mp4 and notes.txt
        // are not.
        assertEquals(listOf("Music", "film.mp4", "pack.zip"), cache.getChildren("root").map { it.name })
        assertEquals(listOf(song), cache.getChildren(music).map { it.id })
        val status = repository.getSyncStatus().first()
        assertFalse(status.isRunning)
        assertTrue(status.lastSyncTime > 0)
        // Four entries are counted: Music, film.mp4, pack.zip and song.mp3.
        assertEquals(4 to 4, status.totalFiles to status.syncedFiles)
        assertFalse(DriveSyncWorker.isSyncRunning(app))
    }

    @Test
    fun appStartSchedulesThePeriodicSyncAndCancelStopsBoth() {
        // Calling onCreate again schedules the periodic unique work.
        app.onCreate()
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork(DriveSyncWorker.UNIQUE_WORK_NAME).get().single()
        assertTrue(DriveSyncWorker.TAG_SYNC in periodic.tags)
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
        DriveCoreConfig.triggerImmediateSync(app)

        DriveCoreConfig.cancelSync(app)
        val states = WorkManager.getInstance(app).getWorkInfosByTag(DriveSyncWorker.TAG_SYNC).get().map { it.state }
        // Two works carry the sync tag, the periodic one and the immediate one, and cancelSync
        // cancels both.
        assertEquals(listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED), states)
    }

    @Test
    fun succeedsWithoutCredentialsAndRetriesWhenTheDriveCannotBeListed() = runBlocking {
        google.addFile("film.mp4", ByteArray(mb))
        // With the vault empty, the worker still succeeds and caches nothing.
        CredentialsVault(app).clear()
        assertEquals(WorkInfo.State.SUCCEEDED, finishedWork(triggerImmediateSync()).state)
        assertEquals(0, cache.getCacheStats().totalFiles)

        // With these credentials the listing fails and the worker asks for a retry. After one
        // attempt the work is ENQUEUED again instead of finished.
        CredentialsVault(app).store(DriveCredentials("placeholder_client_id", "placeholder_client_secret", "1//refused"))
        val retried = finishedWork(triggerImmediateSync(), retried = true)
        assertEquals(WorkInfo.State.ENQUEUED to 1, retried.state to retried.runAttemptCount)
        assertEquals(0, cache.getCacheStats().totalFiles)
    }

    @Test
    fun forcedFullSyncKeepsSmallFilesAndDocuments() = runBlocking {
        google.addFile("notes.txt", ByteArray(10))
        google.addFile("tiny.mp4", ByteArray(10))
        // Unlike the worker's sync above, a forced full sync keeps a 10-byte video and a text
        // file.
        assertEquals(2, (repository.forceFullSync() as SyncResult.Success).changesSynced)
        assertEquals(listOf("notes.txt", "tiny.mp4"), cache.getChildren("root").map { it.name })
    }

    @Test
    fun fullSyncWithoutFoldersStillSyncsTheFilesInThem() = runBlocking {
        val music = google.addFolder("Music")
        val song = google.addFile("song.mp3", ByteArray(10), music)
        // With includeFolders false, only song.mp3 counts as a change, yet it is still filed under
        // the Music folder's id.
        assertEquals(1, (repository.forceFullSync(SyncConfig.FULL_SYNC.copy(includeFolders = false)) as SyncResult.Success).changesSynced)
        assertEquals(listOf(song), cache.getChildren(music).map { it.id })
    }
}
