/*
 * Holds one page of listed Drive files, and nextPageToken falls back to null when the decoded
 * payload leaves it out.
 */
package com.teldevia.drivecore.api

import kotlinx.serialization.Serializable

@Serializable
data class DriveFileListResponse(
    val files: List<DriveApiFile>,
    val nextPageToken: String? = null
)
