package com.teldevia.drivecore.auth

import kotlinx.serialization.Serializable

/**
 * Only clientId and clientSecret are required; defaults target Google OAuth with read-only Drive
 * scope.
 */
@Serializable
data class OAuthConfig(
    val clientId: String,
    val clientSecret: String,
    val redirectUri: String = "com.teldevia.tv://oauth",
    val scope: String = "https://www.googleapis.com/auth/drive.readonly",
    val tokenEndpoint: String = "$oauthBaseUrl/token",
    val authEndpoint: String = "https://accounts.google.com/o/oauth2/v2/auth"
)

/**
 * Google's OAuth 2.0 server, read each time from the JVM system property oauth.url when it is set.
 */
internal val oauthBaseUrl: String
    get() = System.getProperty("oauth.url", "https://oauth2.googleapis.com")
