package com.teldevia.drivecore.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Drive Entry - Represents a file or folder in the drive
 * 
 * Built from the Rust side's JSON; display formatting happens in Kotlin.
 */
@Serializable
data class DriveEntry(
    val id: String,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long = 0,
    val modifiedTime: String = "",
    val isFolder: Boolean = false,
    val parents: List<String> = emptyList(),
    val webContentLink: String? = null,
    val webViewLink: String? = null,
    val md5Checksum: String? = null,
    val version: String? = null
) {
    /**
     * Display name for UI
     */
    fun getDisplayName(): String = name
    
    /**
     * Description for UI
     */
    fun getDescription(): String {
        // The folder check comes first, so a folder never shows a size. A file of size 0 shows its
        // MIME type instead.
        return when {
            isFolder -> "Folder"
            sizeBytes > 0 -> formatFileSize(sizeBytes)
            else -> mimeType
        }
    }
    
    /**
     * Check if this is a video file
     */
    val isVideo: Boolean
        get() = mimeType.startsWith("video/") && !isFolder
    
    /**
     * Check if this is an audio file
     */
    val isAudio: Boolean
        get() = mimeType.startsWith("audio/") && !isFolder
    
    /**
     * Check if this is an image file
     */
    val isImage: Boolean
        get() = mimeType.startsWith("image/") && !isFolder
    
    /**
     * Check if this is an archive file
     */
    val isArchive: Boolean
        get() = mimeType in ARCHIVE_MIME_TYPES && !isFolder
    
    /**
     * Get the parent ID (first parent)
     */
    val parentId: String?
        get() = parents.firstOrNull()
    
    /**
     * Check if this entry sits at the root (no parents, or "root" among them)
     */
    val isRoot: Boolean
        get() = parents.isEmpty() || parents.contains("root")
    
    /**
     * Format the modified time for display
     */
    fun getFormattedModifiedTime(): String {
        // The empty default modifiedTime and any non-ISO-8601 instant fail to parse and show
        // "Unknown". Valid times are shown in the device's time zone.
        return try {
            val instant = java.time.Instant.parse(modifiedTime)
            java.time.format.DateTimeFormatter
                .ofPattern("MMM dd, yyyy")
                .withZone(java.time.ZoneId.systemDefault())
                .format(instant)
        } catch (e: Exception) {
            "Unknown"
        }
    }
    
    /**
     * Convert to SealedDriveEntry
     */
    fun toSealed(): SealedDriveEntry {
        return if (isFolder) {
            SealedDriveEntry.Folder(
                id = id,
                name = name,
                description = getDescription()
            )
        } else {
            // Only the first parent is carried over.
            SealedDriveEntry.Media(
                id = id,
                name = name,
                description = getDescription(),
                mimeType = mimeType,
                sizeBytes = sizeBytes,
                inArchive = false,
                parentId = parentId
            )
        }
    }
    
    companion object {
        /**
         * Archive types read by isArchive; the same ones SyncConfig.MEDIA_OPTIMIZED keeps.
         */
        val ARCHIVE_MIME_TYPES = setOf(
            "application/zip",
            "application/x-rar-compressed",
            "application/x-7z-compressed"
        )

        /**
         * Parse a single file from Rust JSON
         */
        fun fromRustJson(json: String): Result<DriveEntry> {
            return try {
                // Extra fields from the Rust side are ignored. Any decode or conversion error is
                // returned as a failure instead of thrown.
                val value = Json { ignoreUnknownKeys = true }.decodeFromString<RustDriveFile>(json)
                Result.success(value.toDriveEntry())
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
        
        /**
         * Parse a list of files from Rust JSON
         */
        fun listFromRustJson(jsonArray: String): Result<List<DriveEntry>> {
            return try {
                // If one element is malformed, the whole list fails. No partial list is returned.
                val files = Json { ignoreUnknownKeys = true }.decodeFromString<List<RustDriveFile>>(jsonArray)
                Result.success(files.map { it.toDriveEntry() })
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
        
        /**
         * Units step by 1024, and each tier is used once its value reaches 1. For example,
         * 1,572,864 bytes gives 1.5 MB and 512 bytes gives "512 B". String.format follows the
         * default locale, so the decimal separator may be a comma.
         */
        private fun formatFileSize(bytes: Long): String {
            val kb = bytes / 1024.0
            val mb = kb / 1024.0
            val gb = mb / 1024.0
            
            return when {
                gb >= 1 -> String.format("%.1f GB", gb)
                mb >= 1 -> String.format("%.1f MB", mb)
                kb >= 1 -> String.format("%.1f KB", kb)
                else -> "$bytes B"
            }
        }
    }
}
