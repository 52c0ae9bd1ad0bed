package com.teldevia.drivecore.repository

import android.content.Context
import android.content.Intent
import com.teldevia.drivecore.api.DriveApiClient
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.cache.CacheStats
import com.teldevia.drivecore.cache.DriveCache
import com.teldevia.drivecore.cache.PlaybackPosition
import com.teldevia.drivecore.model.DriveEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Repository for media library operations (browse, search, stream, etc).
 *
 * Encapsulates Drive cache access and media playback logic.
 *
 * Features:
 * - Browse folders and files with caching
 * - Search by query
 * - Generate streaming URLs through the local proxy
 * - Launch external media players with Intent chooser
 * - Track playback position for "Continue Watching"
 * - Resume playback from last position
 */
class MediaLibraryRepository(
    private val context: Context,
    private val driveCache: DriveCache
) {
    /**
     * The application context is used so the vault does not keep a reference to the context passed
     * in.
     */
    private val credentialsVault = CredentialsVault(context.applicationContext)
    private val driveApiClient = DriveApiClient(credentialsVault)
    /**
     * Trailing slashes are stripped so the stream URL gets exactly one slash before "/stream/".
     */
    private val proxyBaseUrl = "http://127.0.0.1:8789".trim().trimEnd('/')

    /**
     * Recent media files.
     *
     * @return list of DriveEntry for recently played media
     */
    suspend fun recents(): List<DriveEntry> = withContext(Dispatchers.IO) {
        try {
            driveCache.getRecentMedia()
                .map { file ->
                    val pos = driveCache.getPlaybackPosition(file.id)
                    if (pos != null) {
                        pos.positionMs.compareTo(0L)
                    }
                    file
                }
        } catch (e: Exception) {
            Timber.e(e, "Error fetching recent media")
            emptyList()
        }
    }

    /**
     * List root folder contents (all drives/files).
     *
     * @return list of top-level entries
     */
    suspend fun listRoot(): List<DriveEntry> = withContext(Dispatchers.IO) {
        try {
            // "root" is the ID under which the cache keys top-level entries.
            driveCache.getChildren("root")
        } catch (e: Exception) {
            Timber.e(e, "Error listing root folder")
            emptyList()
        }
    }

    /**
     * List contents of a specific folder.
     *
     * @param folderId Google Drive folder ID
     * @return list of children (files and subfolders)
     */
    suspend fun listFolder(folderId: String): List<DriveEntry> = withContext(Dispatchers.IO) {
        try {
            driveCache.getChildren(folderId)
        } catch (e: Exception) {
            Timber.e(e, "Error listing folder $folderId")
            emptyList()
        }
    }

    /**
     * Search across all folders.
     *
     * @param query Search term (filename, etc)
     * @return list of matching entries
     */
    suspend fun search(query: String): List<DriveEntry> = withContext(Dispatchers.IO) {
        try {
            // A blank query such as "   " returns an empty list without querying the cache.
            if (query.isBlank()) {
                return@withContext emptyList()
            }
            driveCache.search(query)
        } catch (e: Exception) {
            Timber.e(e, "Error searching for '$query'")
            emptyList()
        }
    }

    /**
     * Get a single entry by ID.
     *
     * @param id Drive file ID
     * @return DriveEntry or null if not found
     */
    suspend fun getEntry(id: String): DriveEntry? = withContext(Dispatchers.IO) {
        try {
            driveCache.getEntry(id)
        } catch (e: Exception) {
            Timber.e(e, "Error getting entry $id")
            null
        }
    }

    /**
     * Get existing playback position for resume.
     *
     * @param entry The media entry to check for resume position
     * @return PlaybackPosition if resume data exists, null otherwise
     */
    suspend fun resumePlayback(entry: DriveEntry): PlaybackPosition? = withContext(Dispatchers.IO) {
        try {
            val position = driveCache.getPlaybackPosition(entry.id)
            // Only a positive, unfinished position counts, so a position of 0 or a completed one
            // returns null, as does any cache error; callers cannot tell "no data" from a failure.
            if (position != null && position.positionMs > 0 && !position.isCompleted) {
                Timber.d("Resuming playback of ${entry.name} at ${position.positionMs}ms")
                return@withContext position
            }
            return@withContext null
        } catch (e: Exception) {
            Timber.e(e, "Error resuming playback for ${entry.name}")
            null
        }
    }

    /**
     * Launch external media player for a file.
     *
     * Builds a streaming URL via the proxy, picks the first MIME candidate that has
     * a matching player and opens a chooser. A saved position is passed as an extra
     * so players that support it can resume.
     *
     * @param entry The file to play
     * @return true if player launched successfully, false if streaming failed or no player available
     */
    suspend fun launchExternalPlayer(entry: DriveEntry): Boolean = withContext(Dispatchers.IO) {
        try {
            if (entry.isFolder) {
                Timber.w("Cannot launch external player for folder: ${entry.name}")
                return@withContext false
            }

            // Get resume position if available
            val resumePosition = driveCache.getPlaybackPosition(entry.id)
            
            // Build streaming URL via proxy
            val streamingUrl = buildProxyStreamingUrl(entry.id)
            if (streamingUrl == null) return@withContext false
            // appendQueryParameter percent-encodes the name, so "My Film.mkv" becomes
            // name=My%20Film.mkv.
            val proxiedUri = android.net.Uri.parse(streamingUrl)
                .buildUpon()
                .appendQueryParameter("name", entry.name)
                .build()
            
            // Determine MIME type, provide fallbacks for strict players
            val mimeCandidates = buildMimeCandidateList(entry)

            val intent = buildPlayerIntent(proxiedUri, mimeCandidates, resumePosition)
            // Null means no installed activity handles any of the candidate types.
            if (intent == null) return@withContext false

            // A matching player was already found, but the launch can still fail; other exceptions
            // fall to the outer catch.
            try {
                context.startActivity(intent)
                Timber.d("Launched external player for ${entry.name} using mime ${intent.type}")
                return@withContext true
            } catch (e: android.content.ActivityNotFoundException) {
                Timber.e(e, "No player available even after resolution attempt")
                return@withContext false
            }
        } catch (e: Exception) {
            Timber.e(e, "Error launching external player for ${entry.name}")
            false
        }
    }

    /**
     * Save/update playback position for "Continue Watching" feature.
     *
     * Increments the play count of an existing position, starts at 1 otherwise.
     *
     * @param entry The media being watched
     * @param positionMs Current playback position in milliseconds
     * @param durationMs Total file duration in milliseconds
     */
    suspend fun savePlaybackPosition(
        entry: DriveEntry,
        positionMs: Long,
        durationMs: Long
    ) = withContext(Dispatchers.IO) {
        try {
            // Get existing position to increment play count
            val existing = driveCache.getPlaybackPosition(entry.id)
            // The count rises by one on every call, not once per viewing, so repeated saves during
            // one playback each add one.
            val newPlayCount = if (existing != null) existing.playCount + 1 else 1

            val playbackPosition = PlaybackPosition(
                fileId = entry.id,
                positionMs = positionMs,
                durationMs = durationMs,
                lastUpdated = System.currentTimeMillis(),
                playCount = newPlayCount
            )
            driveCache.savePlaybackPosition(playbackPosition)
            Timber.d("Saved playback position for ${entry.name}: ${positionMs}ms")
        } catch (e: Exception) {
            Timber.e(e, "Error saving playback position for ${entry.name}")
        }
    }

    /**
     * Get "Continue Watching" list - files user has partially watched.
     *
     * @return List of media with playback history
     */
    suspend fun getContinueWatching(): List<PlaybackPosition> = withContext(Dispatchers.IO) {
        try {
            // Return recent positions (excluding completed)
            driveCache.getRecentPlaybackPositions()
                .filter { !it.isCompleted }
                .take(20)
        } catch (e: Exception) {
            Timber.e(e, "Error getting continue watching list")
            emptyList()
        }
    }

    /**
     * Mark file as completed (for watched badge).
     *
     * @param entry The media file
     */
    suspend fun markAsCompleted(entry: DriveEntry) = withContext(Dispatchers.IO) {
        try {
            // Nothing is written when no position exists yet; only a file that has a saved
            // position can be marked.
            val existing = driveCache.getPlaybackPosition(entry.id) ?: return@withContext
            val completed = existing.copy(
                positionMs = existing.durationMs,  // Set position to end
                lastUpdated = System.currentTimeMillis()
            )
            driveCache.savePlaybackPosition(completed)
            Timber.d("Marked ${entry.name} as completed")
        } catch (e: Exception) {
            Timber.e(e, "Error marking ${entry.name} as completed")
        }
    }

    /**
     * Get cache statistics.
     *
     * @return cache stats
     */
    suspend fun getCacheStats(): CacheStats = withContext(Dispatchers.IO) {
        // There is no catch here, so cache errors reach the caller, unlike every other method in
        // this class.
        driveCache.getCacheStats()
    }

    /**
     * Save/update a Drive entry in cache.
     *
     * @param entry The drive entry to save
     */
    suspend fun saveEntry(entry: DriveEntry) = withContext(Dispatchers.IO) {
        try {
            driveCache.saveEntry(entry)
        } catch (e: Exception) {
            Timber.e(e, "Error saving entry ${entry.name}")
        }
    }

    /**
     * Delete a Drive entry from cache.
     *
     * @param entryId The ID of the entry to delete
     */
    suspend fun deleteEntry(entryId: String) = withContext(Dispatchers.IO) {
        try {
            driveCache.deleteEntry(entryId)
        } catch (e: Exception) {
            Timber.e(e, "Error deleting entry $entryId")
        }
    }

    /**
     * Build the proxied streaming URL for a file, or null if no proxy base URL is set.
     */
    private fun buildProxyStreamingUrl(fileId: String): String? {
        if (proxyBaseUrl.isBlank()) {
            Timber.e("Proxy base URL is empty; set driveProxyBaseUrl.")
            return null
        }
        return "$proxyBaseUrl/stream/$fileId"
    }

    /**
     * Build ordered MIME candidates for Intent negotiation.
     */
    private fun buildMimeCandidateList(entry: DriveEntry): List<String> {
        val mime = mutableListOf<String>()

        if (entry.mimeType.isNotBlank()) mime += entry.mimeType
        if (entry.isVideo) mime += "video/*"
        if (entry.isAudio) mime += "audio/*"

        // Universal fallback for supporting all file types
        mime += "*/*"

        return mime.distinct()
    }

    /**
     * Build intent candidates per MIME type, then open chooser.
     */
    private fun buildPlayerIntent(
        proxiedUri: android.net.Uri,
        mimeCandidates: List<String>,
        resumePosition: PlaybackPosition?
    ): Intent? {
        for (mime in mimeCandidates) {
            val candidate = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(proxiedUri, mime)
                // The read grant applies only to content URIs, so the http proxy URI never gets
                // it.
                if (proxiedUri.scheme == android.content.ContentResolver.SCHEME_CONTENT) {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The title is the file name, which travels as the "name" query parameter.
                putExtra("title", proxiedUri.getQueryParameter("name"))
                // As in resumePlayback, a position of 0 or a completed one is left out.
                if (resumePosition != null && resumePosition.positionMs > 0L && !resumePosition.isCompleted) {
                    putExtra("position", resumePosition.positionMs)
                    putExtra("resume", true)
                }
            }

            // The first MIME type with at least one matching activity wins, and later candidates
            // are never tried.
            val activities = context.packageManager.queryIntentActivities(candidate, 0)
            if (activities.isNotEmpty()) {
                Timber.d("Found ${activities.size} players for mime=$mime, uri=$proxiedUri")
                return Intent.createChooser(candidate, "Play with").apply {
                    // Needed because the context may not be an Activity, and starting an activity
                    // from another context requires a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } else {
                Timber.d("No players for mime=$mime, uri=$proxiedUri")
            }
        }

        Timber.w("No external players available for $proxiedUri")
        return null
    }

    companion object {
        /**
         * Not supported; always throws. Instances must come from dependency injection.
         */
        fun stub(): MediaLibraryRepository {
            throw UnsupportedOperationException(
                "Stub implementation not supported. Use proper DI setup."
            )
        }
    }
}
