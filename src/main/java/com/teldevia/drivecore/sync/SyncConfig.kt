package com.teldevia.drivecore.sync

/**
 * Configuration for sync behavior
 */
data class SyncConfig(
    val batchSize: Int = 100,
    val maxRetries: Int = 3,
    val retryDelayMs: Long = 1000L,
    val timeoutMs: Long = 30000L,
    val includeDeleted: Boolean = true,
    val includeFolders: Boolean = true,
    val includeFiles: Boolean = true,
    val minFileSize: Long = 0L, // Minimum file size in bytes
    val maxFileSize: Long = Long.MAX_VALUE, // Maximum file size in bytes
    val allowedMimeTypes: Set<String>? = null, // Filter by MIME types
    val excludedMimeTypes: Set<String>? = null // Exclude specific MIME types
) {
    /**
     * Shared immutable presets; derive variants with copy(). MEDIA_OPTIMIZED keeps the other
     * defaults (batch 100, 3 retries, 30 s timeout) and sets minFileSize to 1024 * 1024 =
     * 1,048,576 bytes.
     */
    companion object {
        /**
         * Optimized for media files (video/audio streaming)
         */
        val MEDIA_OPTIMIZED = SyncConfig(
            includeFolders = true,
            includeFiles = true,
            minFileSize = 1024 * 1024, // Skip files smaller than 1MB
            allowedMimeTypes = setOf(
                "video/*",
                "audio/*",
                "application/zip",
                "application/x-rar-compressed",
                "application/x-7z-compressed"
            ),
            excludedMimeTypes = setOf(
                "application/vnd.google-apps.document",
                "application/vnd.google-apps.spreadsheet",
                "application/vnd.google-apps.presentation"
            )
        )

        /**
         * Full sync configuration
         */
        val FULL_SYNC = SyncConfig()
    }
}
