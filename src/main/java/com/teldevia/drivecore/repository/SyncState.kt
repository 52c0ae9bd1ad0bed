/*
 * Holds a nullable change token together with the time of the last sync.
 */
package com.teldevia.drivecore.repository

data class SyncState(
  val changeToken: String?,
  val lastSyncTime: Long
)
