/*
 * Builds the app's shared auth service, database, Drive cache and sync repository once and hands
 * them out through getters. initialize must run first, because every getter except getDatabase
 * throws IllegalStateException until it has. getDatabase opens the database lazily and reuses it
 * afterwards, and initialize calls it itself, so the cache and the sync repository share one
 * database. Within initialize, one CredentialsVault instance feeds the auth service, the API
 * client and the sync repository.
 */
package com.teldevia.tv

import android.content.Context
import com.teldevia.drivecore.api.DriveApiClient
import com.teldevia.drivecore.api.RestDriveNativeApi
import com.teldevia.drivecore.auth.AndroidOAuthHttpClient
import com.teldevia.drivecore.auth.AuthorizationService
import com.teldevia.drivecore.auth.AuthorizationServiceImpl
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.auth.OAuthConfig
import com.teldevia.drivecore.database.DatabaseProvider
import com.teldevia.drivecore.cache.DriveCache
import com.teldevia.drivecore.database.DriveDatabase
import com.teldevia.drivecore.repository.DriveSyncRepository
import com.teldevia.drivecore.repository.MediaLibraryRepository
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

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

    // Cache and sync
    private var driveCacheInstance: DriveCache? = null
    private var driveSyncRepositoryInstance: DriveSyncRepository? = null

    /**
     * Initialize all services
     */
    fun initialize(context: Context) {
        // Keeps the application context rather than the one passed in, so this singleton never
        // holds an Activity alive.
        applicationContext = context.applicationContext
        
        // Initialize auth service
        val oauthConfig = OAuthConfig(
            clientId = "placeholder_client_id",
            clientSecret = "placeholder_client_secret"
        )
        val credentialsVault = CredentialsVault(applicationContext)
        val httpClient = AndroidOAuthHttpClient(applicationContext)
        authServiceInstance = AuthorizationServiceImpl(credentialsVault, httpClient, oauthConfig)

        // One cache for the app, its cleanup started once, shared by the sync path and the screens.
        val driveCache = DriveCache(getDatabase(applicationContext)).also { it.initialize() }
        // Stored so that getDriveCache returns the same instance passed to MediaLibraryRepository
        // below.
        driveCacheInstance = driveCache
        driveSyncRepositoryInstance = DriveSyncRepository(
            credentialsVault,
            MediaLibraryRepository(applicationContext, driveCache),
            Json { ignoreUnknownKeys = true },
            RestDriveNativeApi(DriveApiClient(credentialsVault))
        )
    }

    /**
     * Gets the authorization service
     */
    fun getAuthService(): AuthorizationService {
        // Stays null until initialize has run, so a call before the Application's onCreate throws
        // here.
        return authServiceInstance ?: throw IllegalStateException("ServiceLocator not initialized")
    }

    /**
     * Gets the app's Drive cache
     */
    fun getDriveCache(): DriveCache {
        return driveCacheInstance ?: throw IllegalStateException("ServiceLocator not initialized")
    }

    /**
     * Gets the repository that DriveSyncWorker syncs through
     */
    fun getDriveSyncRepository(): DriveSyncRepository {
        return driveSyncRepositoryInstance ?: throw IllegalStateException("ServiceLocator not initialized")
    }

    /**
     * Gets the database instance
     */
    fun getDatabase(context: Context): DriveDatabase {
        // runBlocking blocks the calling thread until the provider returns. The first call comes
        // from initialize, so that wait happens on the startup thread.
        return databaseInstance ?: runBlocking {
            DatabaseProvider.getDatabase(context.applicationContext).also { databaseInstance = it }
        }
    }
}
