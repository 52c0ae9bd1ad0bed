/*
 * Names the four change kinds; SyncFailure uses it to tag failed items.
 */
package com.teldevia.drivecore.sync

enum class SyncOperation {
    CREATE, UPDATE, DELETE, MOVE
}
