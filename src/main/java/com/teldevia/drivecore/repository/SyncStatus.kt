/*
 * Snapshot of a sync's running flag, its last sync time and its file counts.
 */
package com.teldevia.drivecore.repository

data class SyncStatus(
  val isRunning: Boolean,
  val lastSyncTime: Long,
  val totalFiles: Int,
  val syncedFiles: Int
) {
  /**
   * A zero total gives 0f instead of dividing by zero; 5 synced of 20 gives 0.25.
   */
  val progress: Float
    get() = if (totalFiles > 0) syncedFiles.toFloat() / totalFiles else 0f
}
