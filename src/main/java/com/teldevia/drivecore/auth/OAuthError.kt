package com.teldevia.drivecore.auth

import kotlinx.serialization.Serializable

/**
 * OAuth error response shape; only error is required, others default null.
 */
@Serializable
data class OAuthError(
    val error: String,
    val errorDescription: String? = null,
    val errorUri: String? = null
)
