/*
 * Checks that MediaLibraryRepository.launchExternalPlayer works with Robolectric's package manager
 * and its record of started activities. With no player registered the call returns false. Once
 * registerExternalPlayer adds one, the call starts a chooser that wraps a VIEW intent for the
 * proxy stream URL. The saved position travels as extras, so the order of calls matters: the
 * position is saved before the first launch, and markAsCompleted runs before the launch that must
 * carry no position. The cache sits on an in-memory Room database built for each test instance.
 */
package com.teldevia.drivecore.repository

import android.content.Intent
import androidx.room.Room
import com.teldevia.drivecore.cache.DriveCache
import com.teldevia.drivecore.database.DriveDatabase
import com.teldevia.drivecore.model.DriveEntry
import com.teldevia.tv.registerExternalPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalPlayerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val repository = MediaLibraryRepository(app, DriveCache(Room.inMemoryDatabaseBuilder(app, DriveDatabase::class.java).build()))
    private val film = DriveEntry("v1", "A Film.mp4", "video/mp4", 5_000_000)

    @Test
    fun opensAChooserOnTheProxyUrlWithTheSavedPosition() = runBlocking {
        // Called before registerExternalPlayer, so no activity resolves the intent and false comes
        // back.
        assertFalse(repository.launchExternalPlayer(film))
        registerExternalPlayer()
        repository.savePlaybackPosition(film, 42_000, 100_000)
        assertTrue(repository.launchExternalPlayer(film))

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The id v1 forms the path and the file name is percent-encoded into the query, so the
        // space in "A Film.mp4" becomes %20.
        assertEquals("http://127.0.0.1:8789/stream/v1?name=A%20Film.mp4", view.dataString)
        assertEquals("video/mp4", view.type)
        assertEquals(42_000L, view.getLongExtra("position", 0))
        assertTrue(view.getBooleanExtra("resume", false))
        // A film watched to its end starts over.
        repository.markAsCompleted(film)
        assertTrue(repository.launchExternalPlayer(film))
        val again = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertFalse(again.hasExtra("position"))
        // A folder entry is refused, even with the same id.
        assertFalse(repository.launchExternalPlayer(film.copy(isFolder = true)))
    }
}
