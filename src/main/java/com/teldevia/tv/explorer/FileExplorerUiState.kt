package com.teldevia.tv.explorer

import com.teldevia.drivecore.cache.PlaybackPosition
import com.teldevia.drivecore.model.DriveEntry

/**
 * UI state for file explorer
 */
data class FileExplorerUiState(
    val currentEntries: List<DriveEntry> = emptyList(),
    val recentEntries: List<DriveEntry> = emptyList(),
    val continueWatchingEntries: List<PlaybackPosition> = emptyList(),
    val currentTitle: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val selectedFile: DriveEntry? = null,
    val playbackPosition: PlaybackPosition? = null,
    val showPlaybackDialog: Boolean = false,
    val playingFile: DriveEntry? = null,
    val playbackStartPosition: PlaybackPosition? = null,
    val selectedZipArchive: DriveEntry? = null,
    val showZipBrowser: Boolean = false
)
