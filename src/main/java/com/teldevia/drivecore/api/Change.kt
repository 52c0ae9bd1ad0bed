/*
 * One change entry: a file ID, a removed flag, and optional file details.
 */
package com.teldevia.drivecore.api

import kotlinx.serialization.Serializable

@Serializable
data class Change(
    val fileId: String,
    val removed: Boolean = false,
    val file: DriveApiFile? = null
)
