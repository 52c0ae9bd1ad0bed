/*
 * Drives the auth service from ServiceLocator against a local OAuth server. It covers
 * authorization URLs and their state, the code exchange, refresh, validation and revocation. It
 * also covers importing credentials taken from an rclone config. The vault is read directly to see
 * what the service stored.
 */
package com.teldevia.drivecore.auth

import com.teldevia.stubs.GoogleStandIn
import com.teldevia.tv.ServiceLocator
import com.teldevia.tv.rcloneCredentials
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthorizationServiceTest {

    private val vault = CredentialsVault(RuntimeEnvironment.getApplication())
    private val auth = ServiceLocator.getAuthService()
    private val clientId = "placeholder_client_id"

    companion object {
        // Started before the app, whose auth service reads the token endpoint when it is built.
        private lateinit var google: GoogleStandIn

        @BeforeClass
        @JvmStatic
        fun start() {
            google = GoogleStandIn.start()
        }

        @AfterClass
        @JvmStatic
        fun stop() = google.stop()
    }

    @Test
    fun signsInWithACodeThenRefreshesAndRevokes() = runBlocking {
        google.registerClient(clientId, "placeholder_client_secret")
        // A state passed in is used as it is. An empty one makes the service draw a non-blank
        // state, which is placed in the query between & separators.
        assertEquals("chosen", auth.getAuthorizationUrl("chosen").state)
        val request = auth.getAuthorizationUrl("")
        assertTrue(request.state.isNotBlank())
        assertTrue(request.url.contains("&state=${request.state}&"))

        // Exchanging a code with a state the service didn't issue fails with invalid_state.
        val wrongState = auth.exchangeCodeForTokens(google.issueCode(clientId), "forged").exceptionOrNull() as OAuthException
        assertEquals("invalid_state", wrongState.error)
        // A good exchange stores the refresh token in the vault and publishes the tokens through
        // getTokens.
        val tokens = auth.exchangeCodeForTokens(google.issueCode(clientId), request.state).getOrThrow()
        assertTrue(auth.isAuthenticated())
        assertEquals(tokens, auth.getTokens().first())
        assertEquals(tokens.refreshToken, vault.getCredentials()!!.refreshToken)

        val badCode = auth.getAuthorizationUrl("s2")
        // A code the server doesn't know is refused, and the server's error and description reach
        // the OAuthException.
        val refused = auth.exchangeCodeForTokens("4/unknown", badCode.state).exceptionOrNull() as OAuthException
        assertEquals("invalid_grant" to "Malformed auth code.", refused.error to refused.message)

        // Refreshing changes the access token but keeps the refresh token, and validation then
        // returns those same tokens.
        val refreshed = auth.refreshAccessToken().getOrThrow()
        assertNotEquals(tokens.accessToken, refreshed.accessToken)
        assertEquals(tokens.refreshToken, refreshed.refreshToken)
        assertEquals(refreshed, auth.validateAndRefreshIfNeeded().getOrThrow())

        // Revoking clears the vault, after which validation fails with no_refresh_token.
        auth.revokeTokens().getOrThrow()
        assertNull(vault.getCredentials())
        assertFalse(auth.isAuthenticated())
        assertEquals("no_refresh_token", (auth.validateAndRefreshIfNeeded().exceptionOrNull() as OAuthException).error)
    }

    @Test
    fun importsRcloneCredentialsAndRefreshesInTheBackground() = runBlocking {
        val credentials = rcloneCredentials(google, "rclone-id", "rclone-secret")

        auth.importRcloneCredentials(credentials.clientId, credentials.clientSecret, credentials.refreshToken).getOrThrow()
        assertEquals(credentials, vault.getCredentials())
        // Tokens are fetched in the background after the import, so the test waits up to five
        // seconds for the first non-null value.
        val tokens = withTimeout(5_000) { auth.getTokens().first { it != null } }!!
        assertEquals(credentials.refreshToken, tokens.refreshToken)
        assertTrue(auth.isAuthenticated())
    }
}
