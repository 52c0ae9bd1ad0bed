/*
 * Shows the cached Drive as a list of rows on a TV screen and passes every user action to
 * FileExplorerViewModel. onCreate builds the views, starts the proxy service and collects uiState.
 * Each emission goes through render, which rebuilds the rows, shows or hides the playback and
 * archive dialogs, and starts PlayerActivity when a file begins playing. The player's result
 * reports the stop position back to the view model. Sign-in opens the browser, and its redirect
 * comes back through onCreate or onNewIntent to exchange the code for tokens.
 */
package com.teldevia.tv.explorer

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.teldevia.drivecore.DriveCoreConfig
import com.teldevia.drivecore.model.DriveEntry
import com.teldevia.drivecore.repository.MediaLibraryRepository
import com.teldevia.tv.ServiceLocator
import com.teldevia.tv.network.DriveProxyService
import com.teldevia.tv.player.PlayerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The launcher screen: browses the cached Drive through FileExplorerViewModel.
 * Views are built in code, as in PlayerActivity.
 */
class FileExplorerActivity : AppCompatActivity() {

    /**
     * This main-thread scope belongs to the activity: render, redirect handling and cache lookups
     * all run in it, and onDestroy cancels it.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + Job())
    private lateinit var viewModel: FileExplorerViewModel

    private lateinit var titleText: TextView
    private lateinit var loadingText: TextView
    private lateinit var searchField: EditText
    private lateinit var content: LinearLayout
    private var playbackDialog: AlertDialog? = null
    private var archiveDialog: AlertDialog? = null
    /**
     * Holds the file PlayerActivity was last started for; while it is set, later renders with the
     * same playing state don't start the player again.
     */
    private var launchedFile: DriveEntry? = null

    /**
     * Registered as a field initializer, since AndroidX requires registration before the activity
     * is started. A result without data, or without the extras, reports 0 for both position and
     * duration.
     */
    private val playerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        viewModel.stopPlayback(
            result.data?.getLongExtra("position_ms", 0L) ?: 0L,
            result.data?.getLongExtra("duration_ms", 0L) ?: 0L
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val driveCache = ServiceLocator.getDriveCache()
        // The factory runs only when no FileExplorerViewModel is held for this screen yet, so a
        // recreated activity gets the existing one. The repository is built on the application
        // context and the shared drive cache.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                FileExplorerViewModel(MediaLibraryRepository(applicationContext, driveCache), driveCache) as T
        }).get(FileExplorerViewModel::class.java)

        // External players stream through the local proxy.
        DriveProxyService.start(this)

        // The views must exist before the first render, because render writes to the lateinit
        // fields.
        setupUI()
        activityScope.launch { viewModel.uiState.collect { render(it) } }
        // The sign-in redirect, when it arrives after the app was closed (a recreated screen has
        // handled it already).
        if (savedInstanceState == null) handleSignInRedirect(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A redirect delivered to the instance that is already running is handled here instead of
        // through onCreate.
        handleSignInRedirect(intent)
    }

    /**
     * Opens Google's consent page in the browser; the auth service keeps the state it draws.
     */
    private fun signIn() = activityScope.launch {
        // An empty state asks the auth service to draw its own, which it checks later when the
        // code is exchanged.
        val request = ServiceLocator.getAuthService().getAuthorizationUrl("")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this@FileExplorerActivity, "No browser found to sign in", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The browser's redirect to com.teldevia.tv://oauth after consent: exchanges its code for tokens.
     */
    private fun handleSignInRedirect(intent: Intent?) {
        // Other intents, such as the launcher's, have no matching data and are ignored.
        val uri = intent?.data?.takeIf { it.scheme == "com.teldevia.tv" && it.host == "oauth" } ?: return
        activityScope.launch {
            val code = uri.getQueryParameter("code")
            val result = if (code == null) {
                // A redirect without a code becomes a failure that carries the error parameter, or
                // "no code" when that is missing too.
                Result.failure(Exception(uri.getQueryParameter("error") ?: "no code"))
            } else {
                // A missing state is passed as an empty string, and the auth service decides
                // whether to accept or refuse it.
                ServiceLocator.getAuthService().exchangeCodeForTokens(code, uri.getQueryParameter("state") ?: "")
            }
            // Only a successful exchange starts an immediate sync, so the cache fills from the
            // newly authorized Drive.
            val message = result.fold(
                onSuccess = {
                    DriveCoreConfig.triggerImmediateSync(this@FileExplorerActivity)
                    "Signed in"
                },
                onFailure = { "Sign-in failed: ${it.message}" }
            )
            Toast.makeText(this@FileExplorerActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupUI() {
        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#101418"))
            setPadding(48, 24, 48, 24)
        }
        titleText = TextView(this).apply {
            textSize = 28f
            setTextColor(Color.WHITE)
        }
        rootLayout.addView(titleText)
        loadingText = TextView(this).apply {
            text = "Loading…"
            textSize = 18f
            setTextColor(Color.parseColor("#AAAAAA"))
        }
        rootLayout.addView(loadingText)

        val controls = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        searchField = EditText(this).apply {
            hint = "Search"
            textSize = 20f
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#888888"))
            setOnEditorActionListener { _, _, _ ->
                viewModel.search(text.toString())
                true
            }
        }
        // Width 0 with weight 1 gives the search field all the width the two buttons leave.
        controls.addView(searchField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        controls.addView(Button(this).apply {
            text = "Refresh"
            setOnClickListener { viewModel.refresh() }
        })
        controls.addView(Button(this).apply {
            text = "Sign in"
            setOnClickListener { signIn() }
        })
        rootLayout.addView(controls)

        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Height 0 with weight 1 lets the scrolling list take all the height below the controls.
        rootLayout.addView(
            ScrollView(this).apply { addView(content) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        setContentView(rootLayout)
    }

    private fun render(state: FileExplorerUiState) {
        titleText.text = state.currentTitle
        loadingText.visibility = if (state.isLoading) View.VISIBLE else View.GONE

        // Every row is removed and rebuilt from the state on each emission; each row's click
        // handler captures its own entry.
        content.removeAllViews()
        state.currentEntries.forEach { addRow("${it.name} — ${it.getDescription()}") { open(it) } }
        if (state.recentEntries.isNotEmpty()) addHeader("Recent")
        state.recentEntries.forEach { addRow("${it.name} — ${it.getDescription()}") { open(it) } }
        if (state.continueWatchingEntries.isNotEmpty()) addHeader("Continue watching")
        // Each continue-watching row first shows the file id. A drive cache lookup then replaces
        // it with the file name and makes the row clickable. If the entry isn't cached, the row
        // keeps the id and does nothing on click. Progress is a fraction, so 0.4 shows as 40%.
        state.continueWatchingEntries.forEach { position ->
            val row = addRow("${position.fileId} — ${(position.progress * 100).toInt()}%") {}
            activityScope.launch {
                val entry = ServiceLocator.getDriveCache().getEntry(position.fileId) ?: return@launch
                row.text = "${entry.name} — ${(position.progress * 100).toInt()}%"
                row.setOnClickListener { open(entry) }
            }
        }

        // The toast appears on every render that carries an error; clearError follows right away
        // so the view model can drop it.
        state.error?.let {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
        renderPlaybackDialog(state)
        renderArchiveDialog(state)

        // PlayerActivity starts once for each playingFile.
        val playing = state.playingFile
        // A null playingFile resets the guard, so the next file that plays starts the player
        // again, even if it is the same file.
        if (playing == null) {
            launchedFile = null
        } else if (launchedFile == null) {
            launchedFile = playing
            // The resume position comes from playbackStartPosition, or 0 to start from the
            // beginning.
            playerLauncher.launch(
                Intent(this, PlayerActivity::class.java)
                    .putExtra("file_id", playing.id)
                    .putExtra("file_name", playing.name)
                    .putExtra("mime_type", playing.mimeType)
                    .putExtra("resume_position", state.playbackStartPosition?.positionMs ?: 0L)
            )
        }
    }

    private fun renderPlaybackDialog(state: FileExplorerUiState) {
        val file = state.selectedFile
        if (!state.showPlaybackDialog || file == null) {
            playbackDialog?.dismiss()
            playbackDialog = null
            return
        }
        // A dialog already on screen is kept as it is, so renders while it shows neither stack a
        // second dialog nor update its items.
        if (playbackDialog != null) return
        val resume = state.playbackPosition
        // The resume item appears only when a saved position exists. A click looks up the chosen
        // item by index, so each label stays paired with its action.
        val actions = listOfNotNull(
            resume?.let { "Resume from ${formatTime(it.positionMs)}" to { viewModel.startPlayback(resume = true) } },
            "Play from start" to { viewModel.startPlayback(resume = false) },
            "Open in external player" to { viewModel.launchExternalPlayer(file) }
        )
        // Cancel and the back key both call dismissPlaybackDialog; this reference is cleared only
        // when a later render finds the dialog no longer wanted.
        playbackDialog = AlertDialog.Builder(this)
            .setTitle(file.name)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .setNegativeButton("Cancel") { _, _ -> viewModel.dismissPlaybackDialog() }
            .setOnCancelListener { viewModel.dismissPlaybackDialog() }
            .show()
    }

    private fun renderArchiveDialog(state: FileExplorerUiState) {
        val archive = state.selectedZipArchive
        if (!state.showZipBrowser || archive == null) {
            archiveDialog?.dismiss()
            archiveDialog = null
            return
        }
        // As with the playback dialog, only one archive dialog shows at a time, and closing or
        // cancelling it goes through dismissArchive.
        if (archiveDialog != null) return
        archiveDialog = AlertDialog.Builder(this)
            .setTitle(archive.name)
            .setMessage("Archive contents can't be browsed yet.")
            .setPositiveButton("Close") { _, _ -> viewModel.dismissArchive() }
            .setOnCancelListener { viewModel.dismissArchive() }
            .show()
    }

    /**
     * Folders are tested first, so an entry flagged as a folder always navigates, whatever its
     * mime type.
     */
    private fun open(entry: DriveEntry) = when {
        entry.isFolder -> viewModel.navigateToFolder(entry)
        entry.isArchive -> viewModel.openZipArchive(entry)
        else -> viewModel.selectFile(entry)
    }

    private fun addHeader(title: String) {
        content.addView(TextView(this).apply {
            text = title
            textSize = 22f
            setTextColor(Color.parseColor("#8AB4F8"))
            setPadding(0, 32, 0, 8)
        })
    }

    /**
     * Returns the row, already added to content, so continue-watching rows can be relabelled after
     * their lookup.
     */
    private fun addRow(label: String, onClick: () -> Unit): TextView = TextView(this).apply {
        text = label
        textSize = 20f
        setTextColor(Color.WHITE)
        setPadding(16, 12, 16, 12)
        isFocusable = true
        // A focused row stands out on a TV, where the remote moves focus from row to row.
        background = StateListDrawable().apply {
            // The focused state is listed first because a StateListDrawable uses the first state
            // that matches. The empty state set matches every view, so if it came first it would
            // hide the focus colour.
            addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(Color.parseColor("#2A5DB0")))
            addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
        }
        setOnClickListener { onClick() }
        content.addView(this)
    }

    /**
     * Minutes are not wrapped into hours: 125,000 ms gives 2:05, and 3,725,000 ms gives 62:05.
     */
    private fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

    override fun onBackPressed() {
        // The default back action runs only when navigateBack returns false.
        if (!viewModel.navigateBack()) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dialogs still showing are dismissed so their windows don't outlive the activity.
        // Cancelling the scope ends the uiState collection and any pending lookups.
        playbackDialog?.dismiss()
        archiveDialog?.dismiss()
        activityScope.cancel()
    }
}
