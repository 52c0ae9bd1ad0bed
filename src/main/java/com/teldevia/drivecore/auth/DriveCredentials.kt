/*
 * Serializable client credentials and refresh token, with tokenUrl defaulting to oauthBaseUrl plus
 * "/token".
 */
package com.teldevia.drivecore.auth

import kotlinx.serialization.Serializable

@Serializable
data class DriveCredentials(
    val clientId: String,
    val clientSecret: String,
    val refreshToken: String,
    val tokenUrl: String = "$oauthBaseUrl/token"
)
