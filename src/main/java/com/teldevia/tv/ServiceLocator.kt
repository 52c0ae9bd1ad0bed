package com.teldevia.tv

import android.content.Context
import com.teldevia.drivecore.auth.AndroidOAuthHttpClient
import com.teldevia.drivecore.auth.AuthorizationService
import com.teldevia.drivecore.auth.AuthorizationServiceImpl
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.auth.OAuthConfig
import com.teldevia.drivecore.database.DatabaseProvider
import com.teldevia.drivecore.database.DriveDatabase
import kotlinx.coroutines.runBlocking

/**
 * Service locator for dependency injection.
 * Initializes and provides app-wide service instances.
 */
object ServiceLocator {

    private lateinit var applicationContext: Context

    // Auth
    private var authServiceInstance: AuthorizationService? = null

    // Database
    private var databaseInstance: DriveDatabase? = null

    /**
     * Initialize all services
     */
    fun initialize(context: Context) {
        // Only the application context is kept, so this singleton never holds an activity.
        applicationContext = context.applicationContext
        
        // Initialize auth service
        val oauthConfig = OAuthConfig(
            clientId = "placeholder_client_id",
            clientSecret = "placeholder_client_secret"
        )
        val credentialsVault = CredentialsVault(applicationContext)
        val httpClient = AndroidOAuthHttpClient(applicationContext)
        // The auth service is built eagerly, unlike the database, which waits for getDatabase.
        authServiceInstance = AuthorizationServiceImpl(credentialsVault, httpClient, oauthConfig)
    }

    /**
     * Gets the authorization service
     */
    fun getAuthService(): AuthorizationService {
        // Throws until initialize has run; the application does that in onCreate.
        return authServiceInstance ?: throw IllegalStateException("ServiceLocator not initialized")
    }

    /**
     * Gets the database instance
     */
    fun getDatabase(context: Context): DriveDatabase {
        // Created on first call, then reused; runBlocking blocks the calling thread while the
        // provider opens it.
        return databaseInstance ?: runBlocking {
            val db = DatabaseProvider.getDatabase(context.applicationContext)
            databaseInstance = db
            db
        }
    }
}
