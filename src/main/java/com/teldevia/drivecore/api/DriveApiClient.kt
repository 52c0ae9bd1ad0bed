/*
 * Wraps Drive v3 REST calls as suspend functions that return Result: listing a folder's children,
 * paging through them, reading one file's metadata, reading changes and the start page token,
 * finding the root folder id, and building a download URL. Each public method follows the same
 * path. It reads stored credentials from the vault and trades the refresh token for a new access
 * token through postFormBlocking. It then opens an HttpURLConnection with a bearer header, treats
 * any status other than 200 as a failure, and decodes the body with the shared lenient Json. No
 * token is cached between calls. Work runs on Dispatchers.IO, and exceptions are logged and
 * returned as failures rather than thrown.
 */
package com.teldevia.drivecore.api

import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.auth.DriveCredentials
import com.teldevia.drivecore.auth.postFormBlocking
import com.teldevia.drivecore.model.DriveEntry
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Client for Google Drive API v3.
 * 
 * Handles file listing, metadata retrieval, and changes tracking.
 */
class DriveApiClient(private val credentialsVault: CredentialsVault) {

    /**
     * Read from the system property on every access, so setting drive.api.url at runtime redirects
     * all later requests. When the property is unset, the public v3 endpoint is used. Every
     * request URL in this class starts from this value.
     */
    private val baseUrl: String
        get() = System.getProperty("drive.api.url", "https://www.googleapis.com/drive/v3")

    /**
     * Shared by every decode in this class, including the token response.
     */
    private val json = Json {
        // Lets responses carry fields that the model classes don't declare, so extra fields in a
        // response don't break parsing.
        ignoreUnknownKeys = true
        // Nulls or unknown values for non-nullable properties that have defaults fall back to
        // those defaults instead of failing the decode.
        coerceInputValues = true
        // Accepts relaxed JSON syntax such as unquoted strings.
        isLenient = true
    }

    /**
     * Fetches files from Drive.
     * 
     * @param folderId Optional folder ID to list files from (null for root)
     * @param pageSize Maximum number of files to return per page
     * @param pageToken Token for pagination
     * @return Result of DriveFileListResponse
     */
    suspend fun listFiles(
        folderId: String? = null,
        pageSize: Int = 100,
        pageToken: String? = null
    ): Result<DriveFileListResponse> = withContext(Dispatchers.IO) {
        // Any exception below, whether from building the URL, the connection or decoding, is
        // logged and returned as a failure instead of thrown.
        try {
            val credentials = credentialsVault.getCredentials()
                ?: return@withContext Result.failure(Exception("No credentials stored"))

            // A new token is exchanged on every call and nothing is cached, so paging through
            // listAllFiles costs one token request per page.
            val accessToken = getAccessToken(credentials)
                ?: return@withContext Result.failure(Exception("Failed to get access token"))

            // Build query parameters
            val query = if (folderId != null) {
                "trashed=false and '$folderId' in parents"
            } else {
                "trashed=false and 'root' in parents"
            }

            // Only direct, non-trashed children are listed. A null folderId queries the literal
            // 'root' alias, and an id such as abc gives the query trashed=false and 'abc' in
            // parents, which is URL-encoded below.
            val urlBuilder = StringBuilder("$baseUrl/files?")
            urlBuilder.append("q=${java.net.URLEncoder.encode(query, "UTF-8")}")
            urlBuilder.append("&pageSize=$pageSize")
            // Restricts the response to the next page token and these file fields; fields not
            // listed here are absent from the response.
            urlBuilder.append("&fields=${java.net.URLEncoder.encode("nextPageToken,files(id,name,mimeType,size,modifiedTime,parents,webContentLink,webViewLink,md5Checksum,version)", "UTF-8")}")
            // The first page is requested without a token, and later pages pass the nextPageToken
            // from the previous response.
            if (pageToken != null) {
                urlBuilder.append("&pageToken=${java.net.URLEncoder.encode(pageToken, "UTF-8")}")
            }

            val url = URL(urlBuilder.toString())
            // Only the path is logged, so the query string with the folder id and page token stays
            // out of the log.
            Timber.d("Fetching Drive files from: ${url.path}?...")

            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", "application/json")

            // Reading responseCode sends the request, so the method and headers must be set before
            // this point.
            val responseCode = connection.responseCode
            Timber.d("Drive API response code: $responseCode")

            // Anything other than 200, including other 2xx codes, is treated as an error.
            if (responseCode != 200) {
                // Reading the error stream can throw, for example when there is no body. In that
                // case the message falls back to a fixed text, and the status code still reaches
                // the caller.
                val errorBody = try {
                    BufferedReader(InputStreamReader(connection.errorStream)).use { it.readText() }
                } catch (e: Exception) {
                    "Unknown error"
                }
                Timber.e("Drive API error ($responseCode): $errorBody")
                return@withContext Result.failure(Exception("Drive API error: $responseCode - $errorBody"))
            }

            val responseBody = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            // A malformed body makes the decode throw, and the catch below turns that into a
            // failure.
            val driveResponse = json.decodeFromString<DriveFileListResponse>(responseBody)

            Timber.d("Fetched ${driveResponse.files.size} files from Drive")
            Result.success(driveResponse)
        } catch (e: Exception) {
            Timber.e(e, "Error fetching files from Drive")
            Result.failure(e)
        }
    }

    /**
     * Fetches all files from Drive, handling pagination automatically.
     * 
     * @param folderId Optional folder ID to list files from
     * @param maxFiles Maximum total files to fetch
     * @return Result of list of DriveEntry
     */
    suspend fun listAllFiles(
        folderId: String? = null,
        maxFiles: Int = 1_000
    ): Result<List<DriveEntry>> = withContext(Dispatchers.IO) {
        try {
            // Raw API files are collected across pages and converted to DriveEntry only once,
            // after paging ends.
            val allFiles = mutableListOf<DriveApiFile>()
            var pageToken: String? = null
            var pageCount = 0

            // The do-while guarantees at least one request, even when maxFiles is 0.
            do {
                // listFiles runs its own withContext on the same dispatcher and fetches
                // credentials and a token for each page.
                val result = listFiles(folderId, pageSize = 100, pageToken = pageToken)
                // A failure on any page discards the pages already fetched; the fallback exception
                // only covers the nullable type.
                if (result.isFailure) {
                    return@withContext Result.failure(result.exceptionOrNull() ?: Exception("Failed to fetch files"))
                }

                val response = result.getOrThrow()
                allFiles.addAll(response.files)
                pageToken = response.nextPageToken
                pageCount++

                Timber.d("Fetched page $pageCount, total files: ${allFiles.size}")

                // Check max files limit
                if (allFiles.size >= maxFiles) {
                    // The limit is checked only after a whole page is added, so the result can
                    // exceed maxFiles. With maxFiles 150, the first page gives 100 files and the
                    // second brings the total to 200, and all 200 are returned.
                    Timber.w("Reached max files limit ($maxFiles), stopping pagination")
                    break
                }
            } while (pageToken != null)

            // Conversion happens here rather than per page, so every collected file is mapped,
            // including any beyond maxFiles.
            val driveEntries = allFiles.map { file -> file.toDriveEntry() }
            Timber.d("Total files fetched: ${driveEntries.size}")
            Result.success(driveEntries)
        } catch (e: Exception) {
            Timber.e(e, "Error fetching all files")
            Result.failure(e)
        }
    }

    /**
     * Gets a fresh access token.
     */
    private suspend fun getAccessToken(credentials: DriveCredentials): String? = withContext(Dispatchers.IO) {
        // Moves the blocking token exchange onto the IO dispatcher. A null result means any
        // failure, and callers turn it into a failure Result.
        return@withContext fetchAccessToken(credentials)
    }

    /**
     * Trades the stored refresh token at credentials.tokenUrl for an access token; null when the
     * exchange fails.
     */
    private fun fetchAccessToken(credentials: DriveCredentials): String? {
        return try {
            // Standard refresh-token grant: the client id, secret and refresh token are posted as
            // a form to the token endpoint stored with the credentials.
            val response = postFormBlocking(
                credentials.tokenUrl,
                mapOf(
                    "grant_type" to "refresh_token",
                    "client_id" to credentials.clientId,
                    "client_secret" to credentials.clientSecret,
                    "refresh_token" to credentials.refreshToken
                )
            )
            // A non-success response returns null, and the token body is never decoded.
            if (!response.isSuccess) {
                Timber.e("Access token request failed (${response.statusCode}): ${response.errorBody}")
                return null
            }
            // A missing body becomes an empty string, whose decode throws and lands in the catch,
            // so the result is null rather than an exception.
            json.decodeFromString<TokenResponse>(response.body.orEmpty()).access_token
        } catch (e: Exception) {
            Timber.e(e, "Error fetching access token")
            null
        }
    }

    /**
     * Gets file metadata.
     */
    suspend fun getFile(fileId: String): Result<DriveEntry> = withContext(Dispatchers.IO) {
        try {
            val credentials = credentialsVault.getCredentials()
                ?: return@withContext Result.failure(Exception("No credentials stored"))

            val accessToken = getAccessToken(credentials)
                ?: return@withContext Result.failure(Exception("Failed to get access token"))

            // Requests the same file fields as listFiles, but for a single file whose id sits in
            // the path.
            val url = URL("$baseUrl/files/$fileId?fields=id,name,mimeType,size,modifiedTime,parents,webContentLink,webViewLink,md5Checksum,version")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", "application/json")

            val responseCode = connection.responseCode
            // Same error handling as listFiles except for the log line; the body text goes into
            // the exception message.
            if (responseCode != 200) {
                val errorBody = try {
                    BufferedReader(InputStreamReader(connection.errorStream)).use { it.readText() }
                } catch (e: Exception) {
                    "Unknown error"
                }
                return@withContext Result.failure(Exception("Drive API error: $responseCode - $errorBody"))
            }

            val responseBody = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            // The response is a single file object rather than a list, and it is converted
            // straight to a DriveEntry.
            val driveApiFile = json.decodeFromString<DriveApiFile>(responseBody)

            Result.success(driveApiFile.toDriveEntry())
        } catch (e: Exception) {
            Timber.e(e, "Error fetching file info")
            Result.failure(e)
        }
    }

    /**
     * Gets changes since the last page token using the changes API.
     * 
     * @param startPageToken The page token to start from
     * @param pageSize Maximum number of changes to return
     * @return Result of ChangesResponse
     */
    suspend fun getChanges(
        startPageToken: String,
        pageSize: Int = 100
    ): Result<ChangesResponse> = withContext(Dispatchers.IO) {
        try {
            val credentials = credentialsVault.getCredentials()
                ?: return@withContext Result.failure(Exception("No credentials stored"))

            val accessToken = getAccessToken(credentials)
                ?: return@withContext Result.failure(Exception("Failed to get access token"))

            // The page token and page size go into the query as given. The fields parameter asks
            // for the next page token, the new start page token, and each change's file id,
            // removed flag and file metadata.
            val url = URL("$baseUrl/changes?pageToken=$startPageToken&pageSize=$pageSize&fields=nextPageToken,newStartPageToken,changes(fileId,removed,file(id,name,mimeType,size,modifiedTime,parents,webContentLink,webViewLink,md5Checksum,version))")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", "application/json")

            val responseCode = connection.responseCode
            if (responseCode != 200) {
                val errorBody = try {
                    BufferedReader(InputStreamReader(connection.errorStream)).use { it.readText() }
                } catch (e: Exception) {
                    "Unknown error"
                }
                return@withContext Result.failure(Exception("Drive API error: $responseCode - $errorBody"))
            }

            val responseBody = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            // Returned as decoded; following either token to a later page or a later call is left
            // to the caller.
            val changesResponse = json.decodeFromString<ChangesResponse>(responseBody)

            Result.success(changesResponse)
        } catch (e: Exception) {
            Timber.e(e, "Error fetching changes")
            Result.failure(e)
        }
    }

    /**
     * Gets the start page token for the changes API.
     * Used as the initial pageToken parameter.
     */
    suspend fun getStartPageToken(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val credentials = credentialsVault.getCredentials()
                ?: return@withContext Result.failure(Exception("No credentials stored"))

            val accessToken = getAccessToken(credentials)
                ?: return@withContext Result.failure(Exception("Failed to get access token"))

            // Asks for the token that marks the current point in the change history, which
            // getChanges accepts as startPageToken.
            val url = URL("$baseUrl/changes/startPageToken")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", "application/json")

            val responseCode = connection.responseCode
            // Unlike the other methods, this one doesn't read the error body, and the status code
            // is left out of the message.
            if (responseCode != 200) {
                return@withContext Result.failure(Exception("Failed to get start page token"))
            }

            val responseBody = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            val response = json.decodeFromString<StartPageTokenResponse>(responseBody)

            Result.success(response.startPageToken)
        } catch (e: Exception) {
            Timber.e(e, "Error getting start page token")
            Result.failure(e)
        }
    }

    /**
     * Builds a download URL for a file (with access token).
     */
    suspend fun buildFileDownloadUrl(fileId: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val credentials = credentialsVault.getCredentials()
                ?: return@withContext Result.failure(Exception("No credentials stored"))

            val accessToken = getAccessToken(credentials)
                ?: return@withContext Result.failure(Exception("Failed to get access token"))

            // The token is URL-encoded because it is placed in a query string.
            val encodedToken = java.net.URLEncoder.encode(accessToken, "UTF-8")
            // Apart from the token exchange, no request is made here. The URL embeds the access
            // token as a query parameter so it can be fetched without an Authorization header, and
            // alt=media asks for file content instead of metadata.
            val url = "$baseUrl/files/$fileId?alt=media&access_token=$encodedToken"

            Result.success(url)
        } catch (e: Exception) {
            Timber.e(e, "Error building file download url")
            Result.failure(e)
        }
    }

    /**
     * Gets the Drive root folder ID.
     */
    suspend fun getRootFolderId(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val credentials = credentialsVault.getCredentials()
                ?: return@withContext Result.failure(Exception("No credentials stored"))

            val accessToken = getAccessToken(credentials)
                ?: return@withContext Result.failure(Exception("Failed to get access token"))

            // Only the rootFolderId field is requested from the about endpoint.
            val url = URL("$baseUrl/about?fields=rootFolderId")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", "application/json")

            val responseCode = connection.responseCode
            if (responseCode != 200) {
                val errorBody = try {
                    BufferedReader(InputStreamReader(connection.errorStream)).use { it.readText() }
                } catch (e: Exception) {
                    "Unknown error"
                }
                Timber.e("Failed to fetch root folder id ($responseCode): $errorBody")
                // The error body is logged but not included in the returned exception.
                return@withContext Result.failure(Exception("Failed to fetch root folder id"))
            }

            val responseBody = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            val response = json.decodeFromString<AboutResponse>(responseBody)

            Timber.d("Fetched root folder id: ${response.rootFolderId}")
            Result.success(response.rootFolderId)
        } catch (e: Exception) {
            Timber.e(e, "Error fetching root folder id")
            Result.failure(e)
        }
    }
}
