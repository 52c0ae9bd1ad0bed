package com.teldevia.drivecore.auth

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps the Drive credentials as JSON in a private SharedPreferences file, so every instance made
 * from the application context shares one persisted store.
 */
class CredentialsVault(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Null when nothing is stored or the stored value no longer decodes.
     */
    fun getCredentials(): DriveCredentials? {
        val stored = preferences.getString(KEY_CREDENTIALS, null) ?: return null
        return runCatching { Json.decodeFromString<DriveCredentials>(stored) }.getOrNull()
    }

    fun store(credentials: DriveCredentials) {
        preferences.edit().putString(KEY_CREDENTIALS, Json.encodeToString(credentials)).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY_CREDENTIALS).apply()
    }

    /**
     * Emits the stored credentials once, then completes.
     */
    fun credentials(): Flow<DriveCredentials?> = flow { emit(getCredentials()) }

    private companion object {
        const val PREFERENCES_NAME = "drive_credentials"
        const val KEY_CREDENTIALS = "credentials"
    }
}
