/*
 * Pairs a Drive entry with the kind of change it went through and a timestamp.
 */
package com.teldevia.drivecore.repository

import com.teldevia.drivecore.model.DriveEntry

data class DriveChange(
  val entry: DriveEntry,
  val changeType: ChangeType,
  val timestamp: Long
)
