package com.teldevia.drivecore.api

import kotlinx.coroutines.flow.Flow

/**
 * Interface for Drive Native API
 */
interface DriveNativeApi {
    /**
     * Set credentials/token
     */
    suspend fun connect(credentialsJson: String)

    /**
     * Disconnect from drive
     */
    suspend fun disconnect()

    /**
     * List children files/folders of a folder
     */
    suspend fun listChildren(parentId: String): String

    /**
     * Opens a stream for the file, starting at the given offset
     */
    suspend fun openStream(fileId: String, offset: Long = 0): Int

    /**
     * Listen to events from drive
     */
    fun events(): Flow<String>
}
