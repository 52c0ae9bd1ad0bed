/*
 * Serializable page of changes; both tokens default to null when absent from the input.
 */
package com.teldevia.drivecore.api

import kotlinx.serialization.Serializable

@Serializable
data class ChangesResponse(
    val changes: List<Change>,
    val nextPageToken: String? = null,
    val newStartPageToken: String? = null,
)
