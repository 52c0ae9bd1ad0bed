/*
 * Holds one file record decoded from JSON with kotlinx.serialization, and toDriveEntry turns its
 * nullable fields into a DriveEntry with defaults filled in.
 */
package com.teldevia.drivecore.model

import kotlinx.serialization.Serializable

/**
 * EXACT JSON mapping of the Rust DriveFile struct.
 * Must match exactly.
 */
@Serializable
data class RustDriveFile(
    val id: String,
    val name: String,

    // Nullable fields from Google Drive API
    val mimeType: String?,
    val size: String?,
    val modifiedTime: String?,
    val parents: List<String>?,

    val webContentLink: String?,
    val webViewLink: String?,
    val md5Checksum: String?,
    val version: String?
) {
    /**
     * A null mimeType or modifiedTime becomes an empty string and null parents becomes an empty
     * list. The size string is parsed, so "1024" gives 1024, while null or a non-numeric value
     * such as "abc" gives 0.
     */
    fun toDriveEntry(): DriveEntry {
        // isFolder is true only for the exact Drive folder MIME type, so a null mimeType gives
        // false.
        return DriveEntry(
            id = id,
            name = name,
            mimeType = mimeType.orEmpty(),
            sizeBytes = size?.toLongOrNull() ?: 0L,
            modifiedTime = modifiedTime.orEmpty(),
            isFolder = mimeType == "application/vnd.google-apps.folder",
            parents = parents ?: emptyList(),
            webContentLink = webContentLink,
            webViewLink = webViewLink,
            md5Checksum = md5Checksum,
            version = version
        )
    }
}
