/*
 * Drives a file explorer screen over a media library repository, keeping everything the UI renders
 * in one immutable state flow that each method replaces through copy. Folder navigation uses a
 * separate stack of id and name pairs outside that state: it is seeded with a root item only after
 * the initial load succeeds, pushed after each folder opens and popped on back, and search results
 * never touch it. Playback follows a fixed order: selectFile fetches a resume position and shows
 * the dialog, startPlayback moves the selected file into playingFile, and stopPlayback saves the
 * position and refreshes recents. Repository work runs in viewModelScope, and failures become
 * user-facing error text rather than thrown exceptions.
 */
package com.teldevia.tv.explorer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldevia.drivecore.cache.DriveCache
import com.teldevia.drivecore.model.DriveEntry
import com.teldevia.drivecore.repository.MediaLibraryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * ViewModel for File Explorer screen with navigation stack
 */
class FileExplorerViewModel(
    private val repository: MediaLibraryRepository,
    private val driveCache: DriveCache
) : ViewModel() {

    /**
     * Only this class writes the state, always through update with copy, so fields a method
     * doesn't name keep their previous values; for example, a failed folder load keeps showing the
     * old entries beside the new error.
     */
    private val _uiState = MutableStateFlow(FileExplorerUiState())
    val uiState: StateFlow<FileExplorerUiState> = _uiState.asStateFlow()

    // Navigation stack to track folder hierarchy
    private val navigationStack = mutableListOf<NavigationItem>()

    /**
     * Runs at construction, so the screen needs no separate load call; the same routine is reused
     * by a blank search and by refresh when the stack is empty.
     */
    init {
        // Initialize with root directory
        loadInitialData()
    }

    /**
     * Load initial data (root, recents, continue watching)
     */
    private fun loadInitialData() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            // The three repository calls run one after another; if any of them throws, none of
            // their results are applied and the stack is left as it was.
            try {
                // Load root contents
                val rootEntries = repository.listRoot()

                // Load recent and continue watching
                val recents = repository.recents()
                val continueWatching = repository.getContinueWatching()

                _uiState.update {
                    it.copy(
                        currentEntries = rootEntries,
                        recentEntries = recents,
                        continueWatchingEntries = continueWatching,
                        currentTitle = "My Drive",
                        isLoading = false,
                        error = null
                    )
                }

                // Initialize navigation stack with root
                navigationStack.clear()
                // Reset to a single root item whose id "root" is what navigateBack and refresh
                // test to choose listRoot over listFolder; this runs only after the load
                // succeeded, so until then the stack may be empty.
                navigationStack.add(NavigationItem("root", "My Drive"))

            } catch (e: Exception) {
                // Errors are stored as text in the state and nothing is rethrown, so the coroutine
                // ends quietly.
                Timber.e(e, "Error loading initial data")
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Failed to load Drive contents: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Navigate to a folder
     */
    fun navigateToFolder(folder: DriveEntry) {
        // Non-folders are ignored here with only a warning and no state change.
        if (!folder.isFolder) {
            Timber.w("Cannot navigate to non-folder: ${folder.name}")
            return
        }

        // The folder is pushed onto the stack only after its listing loads, so a failed open
        // leaves both the stack and the shown folder unchanged. Example: from root, opening A and
        // then B gives a stack of root, A, B with the title B.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            try {
                // Load folder contents
                val entries = repository.listFolder(folder.id)

                _uiState.update {
                    it.copy(
                        currentEntries = entries,
                        currentTitle = folder.name,
                        isLoading = false,
                        error = null
                    )
                }

                // Add to navigation stack
                navigationStack.add(NavigationItem(folder.id, folder.name))

            } catch (e: Exception) {
                Timber.e(e, "Error navigating to folder ${folder.name}")
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Failed to open folder: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Navigate back
     */
    fun navigateBack(): Boolean {
        // A stack of one means the root is showing, and an empty stack means the initial load
        // never succeeded; both cases return false without touching the state, leaving back
        // handling to the caller.
        if (navigationStack.size <= 1) {
            // Already at root
            return false
        }

        // Remove current folder from stack
        navigationStack.removeLastOrNull()

        // Navigate to parent
        val parentItem = navigationStack.lastOrNull() ?: return false

        // The pop has already happened synchronously, so the stack names the parent while its
        // listing is loading or if loading fails. Continuing the example, back from B pops it and
        // loads A with listFolder, back again pops A and loads the root with listRoot, and a third
        // back returns false.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            try {
                // Load parent folder contents
                val entries = if (parentItem.id == "root") {
                    repository.listRoot()
                } else {
                    repository.listFolder(parentItem.id)
                }

                _uiState.update {
                    it.copy(
                        currentEntries = entries,
                        currentTitle = parentItem.name,
                        isLoading = false,
                        error = null
                    )
                }

            } catch (e: Exception) {
                Timber.e(e, "Error navigating back")
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Failed to navigate back: ${e.message}"
                    )
                }
            }
        }

        // True means back was handled here; it is returned before the parent listing arrives.
        return true
    }

    /**
     * Select a file and check for resume playback
     */
    fun selectFile(entry: DriveEntry) {
        viewModelScope.launch {
            try {
                // Asks the repository for a saved position for this entry, and the dialog opens
                // with whatever it returns; startPlayback later uses that value only when
                // resuming. If the call throws, the dialog is not shown.
                val position = repository.resumePlayback(entry)

                _uiState.update {
                    it.copy(
                        selectedFile = entry,
                        playbackPosition = position,
                        showPlaybackDialog = true
                    )
                }
            } catch (e: Exception) {
                Timber.e(e, "Error selecting file ${entry.name}")
                _uiState.update {
                    it.copy(error = "Error loading file: ${e.message}")
                }
            }
        }
    }

    /**
     * Open ZIP archive
     */
    fun openZipArchive(entry: DriveEntry) {
        // A pure state change with no repository call; the archive stays selected until
        // dismissArchive clears both fields together.
        _uiState.update {
            it.copy(
                selectedZipArchive = entry,
                showZipBrowser = true
            )
        }
    }

    /**
     * Dismiss ZIP browser
     */
    fun dismissArchive() {
        _uiState.update {
            it.copy(
                showZipBrowser = false,
                selectedZipArchive = null
            )
        }
    }

    /**
     * Start playback
     */
    fun startPlayback(resume: Boolean = false) {
        // Requires selectFile to have run first; without a selected file this returns without any
        // change.
        val file = _uiState.value.selectedFile ?: return
        // With resume false the start position is null even when a saved position exists.
        val position = if (resume) _uiState.value.playbackPosition else null

        // selectedFile and playbackPosition are left as they are; only the dialog flag is cleared.
        _uiState.update {
            it.copy(
                showPlaybackDialog = false,
                playingFile = file,
                playbackStartPosition = position
            )
        }
    }

    /**
     * Stop playback and save position
     */
    fun stopPlayback(positionMs: Long, durationMs: Long) {
        // Does nothing unless startPlayback has set playingFile.
        val file = _uiState.value.playingFile ?: return

        // playingFile is cleared only after the save succeeds; if saving throws, the error is only
        // logged, so playback state stays set and no error text reaches the UI.
        viewModelScope.launch {
            try {
                // Save playback position
                repository.savePlaybackPosition(file, positionMs, durationMs)

                _uiState.update {
                    it.copy(
                        playingFile = null,
                        playbackStartPosition = null
                    )
                }

                // Refresh recents and continue watching
                val recents = repository.recents()
                // Reloaded after saving so the newly saved position can appear in the recents and
                // continue-watching rows.
                val continueWatching = repository.getContinueWatching()

                _uiState.update {
                    it.copy(
                        recentEntries = recents,
                        continueWatchingEntries = continueWatching
                    )
                }

            } catch (e: Exception) {
                Timber.e(e, "Error saving playback position")
            }
        }
    }

    /**
     * Launch external player
     */
    fun launchExternalPlayer(entry: DriveEntry) {
        viewModelScope.launch {
            try {
                // A false result sets the no-app error and the dialog is still dismissed, whereas
                // a thrown exception sets its own error and leaves the dialog open.
                val success = repository.launchExternalPlayer(entry)
                if (!success) {
                    _uiState.update {
                        it.copy(error = "No app found to play this file")
                    }
                }
                dismissPlaybackDialog()
            } catch (e: Exception) {
                Timber.e(e, "Error launching external player")
                _uiState.update {
                    it.copy(error = "Failed to launch player: ${e.message}")
                }
            }
        }
    }

    /**
     * Dismiss playback dialog
     */
    fun dismissPlaybackDialog() {
        // Clears the selection and its resume position along with the flag, so a later
        // startPlayback call does nothing until another file is selected.
        _uiState.update {
            it.copy(
                showPlaybackDialog = false,
                selectedFile = null,
                playbackPosition = null
            )
        }
    }

    /**
     * Clear error message
     */
    fun clearError() {
        // Only the error text is reset; entries and the loading flag are untouched.
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Search functionality
     */
    fun search(query: String) {
        // A blank query, whether empty or only whitespace, reloads root, recents and continue
        // watching and resets the stack to root.
        if (query.isBlank()) {
            loadInitialData()
            return
        }

        // Results replace the current entries but the stack is not changed, so its top still names
        // the folder shown before the search.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            try {
                val results = repository.search(query)

                _uiState.update {
                    it.copy(
                        currentEntries = results,
                        currentTitle = "Search: $query",
                        isLoading = false,
                        error = null
                    )
                }

            } catch (e: Exception) {
                Timber.e(e, "Error searching for '$query'")
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Search failed: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Refresh current folder
     */
    fun refresh() {
        // Reloads whatever the top of the stack names; an empty stack means the initial load never
        // finished, so the full load runs instead.
        val currentItem = navigationStack.lastOrNull()
        if (currentItem == null) {
            loadInitialData()
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            try {
                val entries = if (currentItem.id == "root") {
                    repository.listRoot()
                } else {
                    repository.listFolder(currentItem.id)
                }

                // The title is not touched here, so it stays whatever the last successful load or
                // search set.
                _uiState.update {
                    it.copy(
                        currentEntries = entries,
                        isLoading = false,
                        error = null
                    )
                }

            } catch (e: Exception) {
                Timber.e(e, "Error refreshing folder")
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Refresh failed: ${e.message}"
                    )
                }
            }
        }
    }
}
