/*
 * Saved playback point for a file, with progress and completion derived on read.
 */
package com.teldevia.drivecore.cache

data class PlaybackPosition(
    val fileId: String,
    val positionMs: Long,
    val durationMs: Long,
    val lastUpdated: Long,
    val playCount: Int = 1,
) {
    val progress: Float
        get() = if (durationMs > 0) positionMs.toFloat() / durationMs.toFloat() else 0f

    /**
     * 91000 of 100000 ms gives 0.91, which counts as completed.
     */
    val isCompleted: Boolean
        get() = progress > 0.9f
}
