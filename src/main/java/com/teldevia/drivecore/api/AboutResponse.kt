package com.teldevia.drivecore.api

import kotlinx.serialization.Serializable

/**
 * Response from about endpoint to get root folder information.
 */
@Serializable
data class AboutResponse(
    val rootFolderId: String
)
