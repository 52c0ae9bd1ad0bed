package com.teldevia.drivecore.api

import com.teldevia.drivecore.model.RustDriveFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * DriveNativeApi over the Drive REST client, for the sync path: listChildren answers with the JSON
 * that DriveEntry.listFromRustJson reads.
 */
class RestDriveNativeApi(private val driveApiClient: DriveApiClient) : DriveNativeApi {

    override suspend fun connect(credentialsJson: String) = Unit

    override suspend fun disconnect() = Unit

    /**
     * Every page of the folder's children, each with parents = [parentId], so the children of
     * "root" are keyed under "root". Throws when the listing fails.
     */
    override suspend fun listChildren(parentId: String): String {
        val children = driveApiClient.listAllFiles(parentId, maxFiles = Int.MAX_VALUE).getOrThrow()
        return Json.encodeToString(children.map { entry ->
            RustDriveFile(
                id = entry.id,
                name = entry.name,
                mimeType = entry.mimeType.ifEmpty { null },
                size = entry.sizeBytes.takeIf { it > 0 }?.toString(),
                modifiedTime = entry.modifiedTime.ifEmpty { null },
                parents = listOf(parentId),
                webContentLink = entry.webContentLink,
                webViewLink = entry.webViewLink,
                md5Checksum = entry.md5Checksum,
                version = entry.version
            )
        })
    }

    override suspend fun openStream(fileId: String, offset: Long): Int =
        throw UnsupportedOperationException("Streams go through the local proxy")

    override fun events(): Flow<String> = emptyFlow()
}
