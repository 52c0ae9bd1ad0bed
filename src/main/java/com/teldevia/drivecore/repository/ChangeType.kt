/*
 * Enumerates the three kinds of change a Drive entry can undergo.
 */
package com.teldevia.drivecore.repository

enum class ChangeType {
  CREATED,
  UPDATED,
  DELETED
}
