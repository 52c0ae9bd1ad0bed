/*
 * Declares the suspend-based OAuth operations: building an authorization URL, exchanging a code,
 * refreshing, validating, revoking and importing credentials, with results wrapped in Result and
 * current tokens observed through a nullable Flow.
 */
package com.teldevia.drivecore.auth

import kotlinx.coroutines.flow.Flow

interface AuthorizationService {
    suspend fun isAuthenticated(): Boolean
    suspend fun getAuthorizationUrl(state: String): AuthorizationRequest
    suspend fun exchangeCodeForTokens(code: String, state: String): Result<OAuthTokens>
    suspend fun refreshAccessToken(): Result<OAuthTokens>
    suspend fun validateAndRefreshIfNeeded(): Result<OAuthTokens>
    suspend fun revokeTokens(): Result<Unit>
    fun getTokens(): Flow<OAuthTokens?>
    suspend fun importRcloneCredentials(clientId: String, clientSecret: String, refreshToken: String): Result<Unit>
}
