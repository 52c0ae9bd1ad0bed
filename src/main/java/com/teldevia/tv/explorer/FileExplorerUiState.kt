package com.teldevia.tv.explorer

import com.teldevia.drivecore.cache.PlaybackPosition
import com.teldevia.drivecore.model.DriveEntry

/**
 * UI state for file explorer
 */
data class FileExplorerUiState(
    val currentItems: List<DriveEntry> = emptyList(),
    val recentItems: List<DriveEntry> = emptyList(),
    val continueWatchingPositions: List<PlaybackPosition> = emptyList(),
    val currentPath: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val selectedFile: DriveEntry? = null,
    val playbackPosition: PlaybackPosition? = null,
    val showPlaybackDialog: Boolean = false,
    val playingFile: DriveEntry? = null,
    val playingPosition: PlaybackPosition? = null,
    val selectedArchive: DriveEntry? = null,
    val showArchive: Boolean = false
)
