/*
 * Decodes a file record from Drive API JSON and converts it into the app's DriveEntry model.
 */
package com.teldevia.drivecore.api

import com.teldevia.drivecore.model.DriveEntry
import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from the JSON and still decode.
 */
@Serializable
data class DriveApiFile(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: String? = null,
    val modifiedTime: String? = null,
    val parents: List<String>? = null,
    val webContentLink: String? = null,
    val webViewLink: String? = null,
    val md5Checksum: String? = null,
    val version: String? = null,
) {
    /**
     * Size arrives as a string, so "2048" becomes 2048L, while null or non-numeric text becomes
     * 0L; a missing time or parent list becomes empty, and only the Drive folder MIME type marks a
     * folder.
     */
    fun toDriveEntry(): DriveEntry = DriveEntry(
        id             = id,
        name           = name,
        mimeType       = mimeType,
        sizeBytes      = size?.toLongOrNull() ?: 0L,
        modifiedTime   = modifiedTime.orEmpty(),
        isFolder       = mimeType == "application/vnd.google-apps.folder",
        parents        = parents.orEmpty(),
        webContentLink = webContentLink,
        webViewLink    = webViewLink,
        md5Checksum    = md5Checksum,
        version        = version,
    )
}
