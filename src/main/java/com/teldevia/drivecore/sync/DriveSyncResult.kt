/*
 * Sealed outcome of a sync: counts and a message on success, or an error string on failure.
 */
package com.teldevia.drivecore.sync

sealed class DriveSyncResult {
  data class Success(
    val filesSynced: Int,
    val totalFiles: Int,
    val message: String
  ) : DriveSyncResult()

  data class Failure(val error: String) : DriveSyncResult()
}
