/*
 * The class setup loads the server before the app reads its settings. The test then imports
 * rclone-style credentials, runs one immediate sync and shows FileExplorerActivity. If there is a
 * folder row, it opens the first one, and it prints both screens. The output goes to standard out
 * rather than to assertions, and a sample folder made here is deleted after the class.
 */
package com.teldevia.tv

import android.widget.TextView
import com.teldevia.stubs.GoogleStandIn
import com.teldevia.tv.explorer.FileExplorerActivity
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: the app under Robolectric, its Google servers the stand-in from
 * stubs/, serving the folder given as -Dmedia=DIR or a small sample. Kept out of the default test
 * run (its name matches no test pattern): mvn -q test -Dtest=StartApp [-Dmedia=DIR]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    companion object {
        private lateinit var google: GoogleStandIn
        private var sample: File? = null

        // Before the app starts, so that its settings point at the stand-in.
        @BeforeClass
        @JvmStatic
        fun startGoogle() {
            google = GoogleStandIn.start()
            // sample is set only when the temporary folder is created, so stopGoogle never deletes
            // a folder passed in through the media property.
            google.loadFolder(System.getProperty("media")?.let(::File) ?: sampleMedia().also { sample = it })
        }

        @AfterClass
        @JvmStatic
        fun stopGoogle() {
            google.stop()
            sample?.deleteRecursively()
        }

        /**
         * Sizes: 3 shl 19 is 1,572,864 bytes (1.5 MiB), 1 shl 20 is 1 MiB and 2 shl 20 is 2 MiB.
         */
        private fun sampleMedia(): File = Files.createTempDirectory("media").toFile().apply {
            File(this, "Films").mkdir()
            File(this, "Films/Big Buck Bunny.mp4").writeBytes(ByteArray(3 shl 19))
            File(this, "Music").mkdir()
            File(this, "Music/Song.mp3").writeBytes(ByteArray(1 shl 20))
            File(this, "Trailer.mkv").writeBytes(ByteArray(2 shl 20))
            File(this, "notes.txt").writeText("too small and not media: the media sync leaves it out")
        }
    }

    @Test
    fun start() = runBlocking {
        val credentials = rcloneCredentials(google, "rclone-client", "rclone-secret")
        // getOrThrow stops the run if the import fails.
        ServiceLocator.getAuthService().importRcloneCredentials(credentials.clientId, credentials.clientSecret, credentials.refreshToken).getOrThrow()

        useAppWorkManager()
        println("Drive sync: ${finishedWork(triggerImmediateSync()).state}")

        val activity = Robolectric.buildActivity(FileExplorerActivity::class.java).setup().get()
        val root = printScreen(activity) { it.isNotEmpty() && it.first() == "My Drive" }
        // Folder rows read "name — Folder"; with no folder on the drive, the run ends after the
        // root screen.
        val folder = root.firstOrNull { it.endsWith(" — Folder") } ?: return@runBlocking
        views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == folder }.performClick()
        // The folder screen counts as ready when its first text is the row text without the
        // suffix.
        printScreen(activity) { it.first() == folder.removeSuffix(" — Folder") }
    }

    private fun printScreen(activity: FileExplorerActivity, ready: (List<String>) -> Boolean): List<String> {
        // Polls until the visible texts satisfy ready, then prints them in layout order.
        val shown = waitFor { texts(activity.window.decorView).takeIf(ready) }
        println("---- screen ----")
        shown.forEach(::println)
        return shown
    }
}
