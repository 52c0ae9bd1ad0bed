/*
 * Runs PlayerActivity under Robolectric with an entry in the app database and advances the main
 * looper's clock to move playback on. The position reached is saved in DriveCache both on back and
 * when the activity is destroyed without back. On back it is also returned in the result intent.
 * Without a file_id extra, the activity finishes at once. clearDatabase empties the shared
 * database after each test.
 */
package com.teldevia.tv.player

import android.content.Intent
import android.os.Looper
import com.teldevia.drivecore.cache.DriveCache
import com.teldevia.drivecore.model.DriveEntry
import com.teldevia.tv.ServiceLocator
import com.teldevia.tv.clearAppDatabase
import com.teldevia.tv.texts
import com.teldevia.tv.waitFor
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cache = DriveCache(ServiceLocator.getDatabase(app))

    @After
    fun clearDatabase() = clearAppDatabase()

    @Test
    fun showsTheFileAndSavesThePositionItReachedWhenLeft() {
        // The entry is in the cache before the activity starts, so the activity can show the file
        // and store its position.
        runBlocking { cache.saveEntry(DriveEntry("v1", "Film.mp4", "video/mp4", 5_000_000, parents = listOf("root"))) }
        val intent = Intent(app, PlayerActivity::class.java).putExtra("file_id", "v1").putExtra("file_name", "Film.mp4")
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        assertTrue(texts(controller.get().window.decorView).contains("Film.mp4"))

        // Two seconds of connecting and buffering, then three seconds of playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        controller.get().onBackPressed()
        // The position is polled until it appears, since saving completes only after the main
        // looper is idled again.
        val saved = waitFor { runBlocking { cache.getPlaybackPosition("v1") } }
        assertEquals(3_000L, saved.positionMs)
        assertEquals(120_000L, saved.durationMs)
        assertTrue(controller.get().isFinishing)
        val result = shadowOf(controller.get()).resultIntent
        assertEquals(3_000L to 120_000L, result.getLongExtra("position_ms", 0) to result.getLongExtra("duration_ms", 0))
    }

    @Test
    fun savesThePositionWhenDestroyedWithoutBack() {
        runBlocking { cache.saveEntry(DriveEntry("v2", "Song.mp3", "audio/mpeg", 5_000_000, parents = listOf("root"))) }
        // There is no file_name extra here, and playback starts from resume_position 20,000 ms.
        val intent = Intent(app, PlayerActivity::class.java).putExtra("file_id", "v2").putExtra("resume_position", 20_000L)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        // Twelve seconds, less two of connecting and buffering, leaves ten of playback: 20,000 +
        // 10,000 = 30,000 ms, as checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        // The activity goes through pause, stop and destroy without onBackPressed, and the
        // position is still saved.
        controller.pause().stop().destroy()
        assertEquals(30_000L, waitFor { runBlocking { cache.getPlaybackPosition("v2") } }.positionMs)
    }

    @Test
    fun closesWithoutAFileId() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
