/*
 * Models drive entries as a serializable sealed hierarchy of folders and media that share id, name
 * and description, so a when expression can cover both kinds exhaustively.
 */
package com.teldevia.drivecore.model

import kotlinx.serialization.Serializable

@Serializable
sealed class SealedDriveEntry {
    abstract val id: String
    abstract val name: String
    abstract val description: String

    @Serializable
    data class Folder(
        override val id: String,
        override val name: String,
        override val description: String = "",
        val childCount: Int = 0
    ) : SealedDriveEntry()

    /**
     * Only mimeType lacks a default here, besides id and name.
     */
    @Serializable
    data class Media(
        override val id: String,
        override val name: String,
        override val description: String = "",
        val mimeType: String,
        val sizeBytes: Long = 0L,
        val inArchive: Boolean = false,
        val parentId: String? = null
    ) : SealedDriveEntry()
}
