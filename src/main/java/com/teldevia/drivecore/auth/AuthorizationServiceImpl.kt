/*
 * Runs an OAuth 2.0 authorization-code flow: it builds an authorization URL with a remembered
 * state, checks that state before exchanging the returned code for tokens, and refreshes access
 * tokens from a refresh token held in a credentials vault. Current tokens live in a state flow
 * that callers observe. Each successful exchange or refresh writes both that flow and the vault.
 * getAuthorizationUrl must run before exchangeCodeForTokens, since the exchange consumes the
 * pending state it recorded. Most failures come back as Result values carrying an OAuthException
 * code rather than being thrown.
 */
package com.teldevia.drivecore.auth

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

/**
 * Implementation of AuthorizationService handling OAuth 2.0 flow for Google Drive.
 */
class AuthorizationServiceImpl(
    private val credentialsVault: CredentialsVault,
    private val httpClient: OAuthHttpClient,
    private val config: OAuthConfig
) : AuthorizationService {
    
    /**
     * Unknown keys are ignored, so token and error responses can carry fields beyond those
     * declared in OAuthTokens and OAuthError without decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Tokens are held in memory only and start as null, so isAuthenticated is false and
     * validateAndRefreshIfNeeded goes straight to a refresh until an exchange or refresh succeeds.
     */
    private val _tokens = MutableStateFlow<OAuthTokens?>(null)
    /**
     * SupervisorJob keeps one failed background job from cancelling the scope, so later launches
     * from importRcloneCredentials still run.
     */
    private val validationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * Volatile makes the state written by getAuthorizationUrl visible to exchangeCodeForTokens
     * even when the two run on different threads.
     */
    @Volatile
    private var pendingState: String? = null
    
    override fun getTokens(): Flow<OAuthTokens?> = _tokens
    
    override suspend fun getAuthorizationUrl(state: String): AuthorizationRequest {
        val effectiveState = state.ifBlank { generateRandomState() }
        // This overwrites any earlier pending state, so only the state of the most recently built
        // URL is accepted on exchange.
        pendingState = effectiveState
        
        val params = mapOf(
            "client_id" to config.clientId,
            "redirect_uri" to config.redirectUri,
            "response_type" to "code",
            "scope" to config.scope,
            "state" to effectiveState,
            "access_type" to "offline",
            "prompt" to "consent"
        )
        
        val queryString = params.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
        
        return AuthorizationRequest(
            url = "${config.authEndpoint}?$queryString",
            state = effectiveState
        )
    }

    
    override suspend fun exchangeCodeForTokens(code: String, state: String): Result<OAuthTokens> {
        val expectedState = pendingState
        // MessageDigest.isEqual compares the whole byte arrays, so the time taken does not depend
        // on where they first differ; a missing pending state fails the same way as a mismatch.
        if (expectedState == null ||
            !MessageDigest.isEqual(expectedState.toByteArray(Charsets.UTF_8), state.toByteArray(Charsets.UTF_8))
        ) {
            return Result.failure(OAuthException("invalid_state", "State does not match the authorization request"))
        }
        // The state is cleared only after a match, so one URL allows one successful check, while a
        // mismatch returns early and leaves the pending state in place.
        pendingState = null
        
        try {
            val params = mapOf(
                "client_id" to config.clientId,
                "client_secret" to config.clientSecret,
                "code" to code,
                "grant_type" to "authorization_code",
                "redirect_uri" to config.redirectUri
            )
            
            val response = httpClient.postForm(config.tokenEndpoint, params)
            
            if (!response.isSuccess) {
                // If the error body itself fails to decode, the exception reaches the catch below
                // and is reported as network_error.
                val error = response.errorBody?.let {
                    json.decodeFromString<OAuthError>(it)
                }
                return Result.failure(
                    OAuthException(
                        error?.error ?: "unknown_error",
                        error?.errorDescription ?: "Token exchange failed"
                    )
                )
            }
            
            val tokens = json.decodeFromString<OAuthTokens>(response.body!!)
            // The flow is updated before the vault write, so observers see the new tokens even if
            // storing them throws afterwards.
            _tokens.value = tokens
            
            // Store credentials in vault
            val credentials = tokens.toDriveCredentials(
                clientId = config.clientId,
                clientSecret = config.clientSecret
            )
            credentialsVault.store(credentials)
            
            return Result.success(tokens)
        } catch (e: Exception) {
            // Every exception in the block, including decoding errors, is reported with code
            // network_error and the exception's message.
            return Result.failure(OAuthException("network_error", e.message ?: "Network error"))
        }
    }
    
    override suspend fun refreshAccessToken(): Result<OAuthTokens> {
        val currentCreds = credentialsVault.getCredentials()
        val refreshToken = currentCreds?.refreshToken
            ?: return Result.failure(OAuthException("no_refresh_token", "No refresh token available"))
        
        // Client id and secret come from the stored credentials, not from config, so credentials
        // stored by importRcloneCredentials refresh with their own client.
        val clientId = currentCreds.clientId
        val clientSecret = currentCreds.clientSecret
        
        try {
            val params = mapOf(
                "client_id" to clientId,
                "client_secret" to clientSecret,
                "refresh_token" to refreshToken,
                "grant_type" to "refresh_token"
            )
            
            val response = httpClient.postForm(config.tokenEndpoint, params)
            
            if (!response.isSuccess) {
                val error = response.errorBody?.let {
                    json.decodeFromString<OAuthError>(it)
                }
                return Result.failure(
                    OAuthException(
                        error?.error ?: "refresh_failed",
                        error?.errorDescription ?: "Token refresh failed"
                    )
                )
            }
            
            val newTokens = json.decodeFromString<OAuthTokens>(response.body!!)
            // Preserve refresh token if the response has none
            val tokensWithRefresh = newTokens.copy(
                refreshToken = newTokens.refreshToken.ifBlank { refreshToken }
            )
            
            _tokens.value = tokensWithRefresh
            
            val driveCredentials = tokensWithRefresh.toDriveCredentials(
                clientId = clientId,
                clientSecret = clientSecret
            )
            credentialsVault.store(driveCredentials)
            
            return Result.success(tokensWithRefresh)
        } catch (e: Exception) {
            return Result.failure(OAuthException("network_error", e.message ?: "Network error"))
        }
    }
    
    override suspend fun validateAndRefreshIfNeeded(): Result<OAuthTokens> {
        val currentTokens = _tokens.value
        
        // A refresh happens only when nothing is in memory or the tokens are expired; after a
        // restart with only vault credentials, the first call refreshes.
        if (currentTokens == null || currentTokens.isExpired()) {
            return refreshAccessToken()
        }
        
        return Result.success(currentTokens)
    }
    
    override suspend fun revokeTokens(): Result<Unit> {
        // With no tokens in memory, this returns success without any network call and leaves the
        // vault untouched.
        val tokens = _tokens.value ?: return Result.success(Unit)
        
        try {
            val params = mapOf("token" to tokens.accessToken)
            val response = httpClient.postForm("$oauthBaseUrl/revoke", params)
            
            if (!response.isSuccess && response.statusCode != 200) {
                return Result.failure(OAuthException("revoke_failed", "Failed to revoke tokens"))
            }
            
            // Memory and vault are cleared only after the revoke request is accepted; a failure
            // keeps both.
            _tokens.value = null
            credentialsVault.clear()
            
            return Result.success(Unit)
        } catch (e: Exception) {
            return Result.failure(OAuthException("network_error", e.message ?: "Network error"))
        }
    }
    
    override suspend fun isAuthenticated(): Boolean {
        // Only in-memory tokens count, so credentials present in the vault alone report false.
        val tokens = _tokens.value ?: return false
        return !tokens.isExpired()
    }
    
    override suspend fun importRcloneCredentials(
        clientId: String,
        clientSecret: String,
        refreshToken: String
    ): Result<Unit> {
        return try {
            val driveCredentials = DriveCredentials(
                clientId = clientId,
                clientSecret = clientSecret,
                refreshToken = refreshToken
            )
            credentialsVault.store(driveCredentials)
            
            // Immediately try to refresh to validate
            validationScope.launch {
                // The refresh result is discarded, and success is returned before it finishes; its
                // outcome is visible only as an update to getTokens.
                refreshAccessToken()
            }
            
            Result.success(Unit)
        } catch (e: Exception) {
            // Exceptions from storing are returned unwrapped, not converted to OAuthException.
            Result.failure(e)
        }
    }

    
    suspend fun loadStoredCredentials() {
        try {
            // Only drains the stored credentials flow
            credentialsVault.credentials().collect { }
        } catch (e: Exception) {
            // Errors are ignored
        }
    }
    
    private fun generateRandomState(): String {
        // The upper bound of nextInt is exclusive, so the state is a number from 100000 to 999998,
        // always six digits.
        return SecureRandom().asKotlinRandom().nextInt(100000, 999999).toString()
    }
}
