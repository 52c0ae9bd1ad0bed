package com.teldevia.drivecore.sync

import com.teldevia.drivecore.model.DriveEntry

// Entries whose parents include the configured root folder are re-parented to "root".
private fun DriveEntry.normalizeForRoot(rootFolderId: String?): DriveEntry {
  // A null or blank id means no remapping.
  if (rootFolderId.isNullOrBlank()) return this
  if (parents.isEmpty()) return this
  return if (parents.contains(rootFolderId)) {
    // Other parents are dropped: ["x", rootFolderId] becomes ["root"].
    copy(parents = listOf("root"))
  } else {
    this
  }
}
