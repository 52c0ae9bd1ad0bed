/*
 * Holds one failed item's id, operation, error text and retry flag.
 */
package com.teldevia.drivecore.sync

data class SyncFailure(
    val itemId: String,
    val operation: SyncOperation,
    val error: String,
    val isRetryable: Boolean
)
