/*
 * Sealed outcome of one sync: full success, an error, or a partial success that lists per-item
 * failures.
 */
package com.teldevia.drivecore.sync

/**
 * Result of a sync operation with detailed feedback
 */
sealed class SyncResult {
    /**
     * Unless given, startTime is read from the clock when this object is built.
     */
    data class Success(
        val changesSynced: Int,
        val startTime: Long = System.currentTimeMillis()
    ) : SyncResult()

    data class Error(
        val message: String,
        val isRetryable: Boolean = true,
        val exception: Throwable? = null
    ) : SyncResult()

    data class PartialSuccess(
        val successfulChanges: Int,
        val totalChanges: Int,
        val failures: List<SyncFailure> = emptyList()
    ) : SyncResult()
}
