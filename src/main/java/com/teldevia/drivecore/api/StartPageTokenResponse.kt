/*
 * Carries the single startPageToken string read from a serialized response.
 */
package com.teldevia.drivecore.api

import kotlinx.serialization.Serializable

@Serializable
data class StartPageTokenResponse(
    val startPageToken: String
)
