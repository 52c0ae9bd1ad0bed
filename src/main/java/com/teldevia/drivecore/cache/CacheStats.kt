/*
 * Snapshot of cached file counts, memory cache size and last cleanup time.
 */
package com.teldevia.drivecore.cache

data class CacheStats(
    val totalFiles: Int,
    val videoFiles: Int,
    val audioFiles: Int,
    val memoryCacheSize: Int,
    val lastCleanup: Long
)
