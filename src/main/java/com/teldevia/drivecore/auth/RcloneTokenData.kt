/*
 * Serializable holder for a nullable access token, refresh token and expiry text.
 */
package com.teldevia.drivecore.auth

import kotlinx.serialization.Serializable

@Serializable
data class RcloneTokenData(
    val access_token: String?,
    val refresh_token: String?,
    val expiry: String?
)
