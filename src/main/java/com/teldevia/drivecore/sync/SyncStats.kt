/*
 * Snapshot of sync counts with a derived, readable age of the last sync.
 */
package com.teldevia.drivecore.sync

/**
 * Current synchronization statistics
 */
data class SyncStats(
    val lastSyncTime: Long,
    val totalFiles: Int,
    val videoFiles: Int,
    val audioFiles: Int,
    val hasChangeToken: Boolean,
) {
    /**
     * Recomputed from the clock on every read, so its text drifts over time.
     */
    val lastSyncAgo: String
        get() {
            if (lastSyncTime == 0L) return "Never"

            val diffMs = System.currentTimeMillis() - lastSyncTime
            val diffMinutes = diffMs / (1000 * 60)

            return when {
                diffMinutes < 1 -> "Just now"
                diffMinutes < 60 -> "$diffMinutes minutes ago"
                // Floors to whole hours: 150 minutes gives "2 hours ago"; from 1440 minutes on,
                // days are shown instead.
                diffMinutes < 24 * 60 -> "${diffMinutes / 60} hours ago"
                else -> "${diffMinutes / (24 * 60)} days ago"
            }
        }
}
