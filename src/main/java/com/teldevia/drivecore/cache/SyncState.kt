/*
 * Pairs a nullable change token with the last sync time.
 */
package com.teldevia.drivecore.cache

data class SyncState(
    val changeToken: String?,
    val lastSyncTime: Long,
)
