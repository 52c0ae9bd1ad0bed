/*
 * Holds an OAuth2 token response whose JSON field names are mapped by kotlinx.serialization, and
 * can turn its refresh token into DriveCredentials.
 */
package com.teldevia.drivecore.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OAuth2 token data
 */
@Serializable
data class OAuthTokens(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("refresh_token")
    val refreshToken: String = "",
    @SerialName("token_type")
    val tokenType: String = "Bearer",
    @SerialName("expires_in")
    val expiresIn: Int = 3600,
    val scope: String,
    val issuedAt: Long = System.currentTimeMillis()
) {
    fun isExpired(): Boolean {
        // With the default 3600 s lifetime, the token counts as expired 3300 s after issuedAt; any
        // lifetime under 300 s makes it expired at once.
        val expiryTime = issuedAt + (expiresIn - 300) * 1000L // 5 minute buffer
        return System.currentTimeMillis() >= expiryTime
    }
    
    /**
     * An absent refresh token stays the empty default here.
     */
    fun toDriveCredentials(clientId: String, clientSecret: String): DriveCredentials {
        return DriveCredentials(
            clientId = clientId,
            clientSecret = clientSecret,
            refreshToken = refreshToken,
            tokenUrl = "$oauthBaseUrl/token"
        )
    }
}
