/*
 * Runs DriveApiClient against a local Drive server with a signed-in vault. It covers paged
 * listing, file metadata, download URLs and the changes feed. It also checks the error messages
 * for HTTP failures, refused refresh tokens and an empty vault.
 */
package com.teldevia.drivecore.api

import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.auth.DriveCredentials
import com.teldevia.tv.signedInStandIn
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DriveApiClientTest {

    private val google = signedInStandIn()
    private val vault = CredentialsVault(RuntimeEnvironment.getApplication())
    private val client = DriveApiClient(vault)

    @After
    fun stop() = google.stop()

    @Test
    fun listsPagesReadsFilesAndFollowsChanges() = runBlocking {
        val films = google.addFolder("Films")
        val bytes = "clip one".toByteArray()
        val clips = listOf(google.addFile("1.mp4", bytes, films), google.addFile("2.mp4", bytes, films), google.addFile("3.mp4", bytes, films))
        // The start token is taken after the three files are added, so the changes read later hold
        // only the removal.
        val token = client.getStartPageToken().getOrThrow()

        // Three files at page size 2 come back as a page of 2 and a page of 1, and the last page
        // has no next token. listAllFiles follows the pages itself and lists the root when given
        // no folder.
        val first = client.listFiles(films, pageSize = 2).getOrThrow()
        val second = client.listFiles(films, pageSize = 2, pageToken = first.nextPageToken).getOrThrow()
        assertEquals(clips, (first.files + second.files).map { it.id })
        assertNull(second.nextPageToken)
        assertEquals(clips, client.listAllFiles(films).getOrThrow().map { it.id })
        assertEquals(listOf("Films"), client.listAllFiles().getOrThrow().map { it.name })

        val clip = client.getFile(clips[0]).getOrThrow()
        assertEquals(listOf(films), clip.parents)
        assertEquals(bytes.size.toLong(), clip.sizeBytes)
        // The checksum is the MD5 of the bytes written as lowercase hex, two digits per byte.
        assertEquals(MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }, clip.md5Checksum)
        assertEquals(google.rootId, client.getRootFolderId().getOrThrow())
        assertEquals("clip one", URL(client.buildFileDownloadUrl(clips[0]).getOrThrow()).readText())

        google.remove(clips[2])
        val changes = client.getChanges(token).getOrThrow()
        assertEquals(listOf(clips[2]), changes.changes.map { it.fileId })
        assertTrue(changes.changes.single().removed)
        // After the changes are read, newStartPageToken matches the server's current start token.
        assertEquals(client.getStartPageToken().getOrThrow(), changes.newStartPageToken)
    }

    @Test
    fun failsOnHttpErrorsRefusedRefreshTokensAndMissingCredentials() = runBlocking {
        assertTrue(client.getFile("missing").exceptionOrNull()!!.message!!.startsWith("Drive API error: 404"))
        // A stored refresh token that the server refuses surfaces as a token failure. After clear,
        // missing credentials are reported instead.
        vault.store(DriveCredentials("placeholder_client_id", "placeholder_client_secret", "1//revoked"))
        assertEquals("Failed to get access token", client.listFiles().exceptionOrNull()?.message)
        vault.clear()
        assertEquals("No credentials stored", client.getRootFolderId().exceptionOrNull()?.message)
    }
}
