/*
 * Exercises FileExplorerActivity against the local Google server. Before each test, an incremental
 * sync fills the shared cache with a Films folder, a video and an archive. Tests find rows by
 * their "name — detail" text and use waitFor to idle the main looper until results arrive. Dialogs
 * and toasts are read through Robolectric's shadows. The tests cover browsing, search and refresh,
 * the play dialog and the position the player returns, external players through the proxy, the
 * archive dialog, and OAuth sign-in through a browser redirect. stop clears the database that
 * ServiceLocator keeps between tests.
 */
package com.teldevia.tv.explorer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.model.DriveEntry
import com.teldevia.drivecore.sync.DriveSyncWorker
import com.teldevia.tv.ServiceLocator
import com.teldevia.tv.clearAppDatabase
import com.teldevia.tv.network.DriveProxyService
import com.teldevia.tv.player.PlayerActivity
import com.teldevia.tv.registerExternalPlayer
import com.teldevia.tv.signedInStandIn
import com.teldevia.tv.texts
import com.teldevia.tv.useAppWorkManager
import com.teldevia.tv.views
import com.teldevia.tv.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileExplorerActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val google = signedInStandIn()
    private val mb = 1 shl 20

    init {
        val films = google.addFolder("Films")
        google.addFile("Episode 1.mp4", ByteArray(mb), films)
        google.addFile("Movie.mp4", ByteArray(mb))
        google.addFile("pack.zip", ByteArray(mb))
        // The sync runs in init so it finishes before the activity is built. Kotlin runs init
        // blocks and property initialisers in declaration order, and the controller field comes
        // after this block.
        runBlocking { ServiceLocator.getDriveSyncRepository().performIncrementalSync() }
    }

    private val controller = Robolectric.buildActivity(FileExplorerActivity::class.java).setup()
    private val activity = controller.get()

    @After
    fun stop() {
        google.stop()
        clearAppDatabase()
    }

    @Test
    fun opensOnMyDriveAndBrowsesSearchesAndRefreshes() {
        // Sizes show in MB, so 1,048,576 bytes reads as 1.0 MB; pack.zip is listed though it is
        // not media.
        showing("My Drive", "Films — Folder", "Movie.mp4 — 1.0 MB", "pack.zip — 1.0 MB")
        // Opening the activity starts DriveProxyService.
        assertEquals(DriveProxyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        row("Films").performClick()
        showing("Films", "Episode 1.mp4 — 1.0 MB")
        // Back from a folder returns to My Drive; back at the root finishes the activity, as the
        // end of this test checks.
        activity.onBackPressed()
        showing("My Drive", "Movie.mp4 — 1.0 MB")

        search("sode")
        showing("Search: sode", "Episode 1.mp4 — 1.0 MB")
        // An empty query leaves search and shows the root again.
        search("")
        showing("My Drive", "Films — Folder")

        // The entry goes straight into the cache, so it reaches the screen only through Refresh;
        // 2L * mb is 2,097,152 bytes, shown as 2.0 MB.
        runBlocking { ServiceLocator.getDriveCache().saveEntry(DriveEntry("new", "New.mkv", "video/x-matroska", 2L * mb, parents = listOf("root"))) }
        views().filterIsInstance<Button>().single { it.text == "Refresh" }.performClick()
        showing("My Drive", "New.mkv — 2.0 MB")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playsSavesTheReturnedPositionAndOffersResume() {
        showing("My Drive")
        row("Movie.mp4").performClick()
        assertEquals(listOf("Play from start", "Open in external player"), dialogItems())
        shadowOf(dialog()).clickOnItem(0)
        val player = waitFor { shadowOf(activity).nextStartedActivityForResult }.intent
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(listOf("Movie.mp4", "video/mp4"), listOf(player.getStringExtra("file_name"), player.getStringExtra("mime_type")))
        // The default of -1 tells a missing extra apart from an explicit 0.
        assertEquals(0L, player.getLongExtra("resume_position", -1))

        // 30,000 of 120,000 ms is 25%, shown in the Continue watching section.
        shadowOf(activity).receiveResult(player, Activity.RESULT_OK, Intent().putExtra("position_ms", 30_000L).putExtra("duration_ms", 120_000L))
        showing("Continue watching", "Movie.mp4 — 25%")

        row("Movie.mp4").performClick()
        // The resume item formats 30,000 ms as 0:30.
        assertEquals("Resume from 0:30", dialogItems().first())
        shadowOf(dialog()).clickOnItem(0)
        val resumed = waitFor { shadowOf(activity).nextStartedActivityForResult }.intent
        assertEquals(30_000L, resumed.getLongExtra("resume_position", 0))
        assertEquals(player.getStringExtra("file_id"), resumed.getStringExtra("file_id"))
    }

    @Test
    fun opensExternalPlayersThroughTheProxyOrSaysThereIsNone() {
        showing("My Drive")
        row("Movie.mp4").performClick()
        shadowOf(dialog()).clickOnItem(1)
        // No player is registered yet, so choosing the second item ends in a toast.
        assertEquals("No app found to play this file", waitFor { ShadowToast.getTextOfLatestToast() })

        registerExternalPlayer()
        row("Movie.mp4").performClick()
        shadowOf(dialog()).clickOnItem(1)
        val chooser = waitFor { shadowOf(app).nextStartedActivity }
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(view.dataString!!.startsWith("http://127.0.0.1:8789/stream/"))
    }

    @Test
    fun anArchiveRowOpensAndClosesTheArchiveDialog() {
        showing("My Drive")
        row("pack.zip").performClick()
        // Waits for the dialog to show before its title is read.
        waitFor { dialog().takeIf { it.isShowing } }
        assertEquals("pack.zip", shadowOf(dialog()).title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog().isShowing)
        // Closing the dialog also clears showZipBrowser in the view model's state.
        assertFalse(activity.viewModelState().showZipBrowser)
    }

    @Test
    fun signsInThroughTheBrowserAndItsRedirect() {
        // The app builds its auth service's token endpoint at start: again, now oauth.url points at the stand-in.
        ServiceLocator.initialize(app)
        // The vault is emptied so that the screen offers Sign in.
        val vault = CredentialsVault(app).apply { clear() }
        useAppWorkManager()
        views().filterIsInstance<Button>().single { it.text == "Sign in" }.performClick()
        val consent = waitFor { shadowOf(app).nextStartedActivity }.data!!
        assertEquals(
            listOf("placeholder_client_id", "com.teldevia.tv://oauth"),
            listOf(consent.getQueryParameter("client_id"), consent.getQueryParameter("redirect_uri"))
        )
        // The state sent to the consent page must come back in the redirect. The lambda builds a
        // redirect with a fresh code on each call and whatever state it is given.
        val state = consent.getQueryParameter("state")!!
        val redirect = { state: String ->
            Intent(Intent.ACTION_VIEW, Uri.parse("com.teldevia.tv://oauth?code=${google.issueCode("placeholder_client_id")}&state=$state"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
        }
        assertEquals(FileExplorerActivity::class.java.name, app.packageManager.resolveActivity(redirect(state), 0)!!.activityInfo.name)

        controller.newIntent(redirect("another"))
        // A mismatched state fails sign-in and stores no credentials.
        assertEquals("Sign-in failed: State does not match the authorization request", waitFor { ShadowToast.getTextOfLatestToast() })
        assertNull(vault.getCredentials())

        controller.newIntent(redirect(state))
        waitFor { ShadowToast.getTextOfLatestToast().takeIf { it == "Signed in" } }
        assertEquals("placeholder_client_id", vault.getCredentials()!!.clientId)
        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("${DriveSyncWorker.UNIQUE_WORK_NAME}_immediate").get()
        // A successful sign-in enqueues exactly one immediate sync.
        assertEquals(1, sync.size)
    }

    private fun FileExplorerActivity.viewModelState() =
        (javaClass.getDeclaredField("viewModel").apply { isAccessible = true }.get(this) as FileExplorerViewModel).uiState.value

    private fun views() = views(activity.window.decorView)

    /**
     * A row is the first TextView whose text starts with the name followed by " — "; waits until
     * one exists.
     */
    private fun row(name: String) = waitFor { views().filterIsInstance<TextView>().firstOrNull { it.text.startsWith("$name — ") } }

    /**
     * Passes once every expected text is visible, in any order and among other texts.
     */
    private fun showing(vararg expected: String) = waitFor { texts(activity.window.decorView).takeIf { it.containsAll(expected.toList()) } }

    /**
     * Expects exactly one EditText on screen; the search editor action submits the query.
     */
    private fun search(text: String) = views().filterIsInstance<EditText>().single().run {
        setText(text)
        onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * The latest dialog, once it is an AlertDialog.
     */
    private fun dialog() = waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }

    private fun dialogItems(): List<String> = waitFor {
        dialog().takeIf { it.isShowing }?.let { shadowOf(it).items.map(CharSequence::toString) }
    }
}
