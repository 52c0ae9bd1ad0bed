/*
 * Runs a local NanoHTTPD server that relays GET requests for /stream/<id> to a download URL built
 * by DriveApiClient, passing the client's Range header upstream and copying the status and
 * length/range headers back. Each stream request looks up a cached DriveEntry for its MIME type,
 * opens an HttpURLConnection, and hands that connection to ProxyInputStream as the response body.
 * Host and port come from a fixed base URL, ensureRunning starts listening, and stopServer stops
 * it. Every exception raised while serving becomes a plain-text 500.
 */
package com.teldevia.tv.network

import android.content.Context
import android.net.Uri
import com.teldevia.drivecore.api.DriveApiClient
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.cache.DriveCache
import com.teldevia.drivecore.model.DriveEntry
import com.teldevia.tv.ServiceLocator
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.runBlocking
import timber.log.Timber
import java.net.HttpURLConnection
import java.net.URL

/**
 * Host and port are resolved through companion functions because the superclass constructor
 * arguments are evaluated before any instance property exists.
 */
class DriveProxyServer(context: Context) : NanoHTTPD(resolveHost(), resolvePort()) {

    private val credentialsVault: CredentialsVault = CredentialsVault(context.applicationContext)
    private val driveApiClient: DriveApiClient = DriveApiClient(credentialsVault)
    private val driveCache: DriveCache = DriveCache(ServiceLocator.getDatabase(context.applicationContext))
    /**
     * Only used in the start log message.
     */
    private val proxyBase: String = PROXY_BASE_URL.trim().trimEnd('/')

    fun ensureRunning() {
        // The isAlive check makes repeated calls a no-op, so the service can call this on every
        // start command.
        if (!isAlive) {
            // The false argument asks NanoHTTPD for a non-daemon listener thread.
            start(SOCKET_TIMEOUT, false)
            Timber.d("Drive proxy started on $proxyBase")
        }
    }

    fun stopServer() {
        // Exceptions from stop are swallowed so shutdown never throws.
        runCatching { stop() }
    }

    /**
     * Exceptions from handleStream's blocking calls and upstream reads, such as a failed connect
     * surfacing at responseCode, end up in the catch below.
     */
    override fun serve(session: IHTTPSession): Response = try {
        when {
            session.method != Method.GET -> newFixedLengthResponse(
                Response.Status.METHOD_NOT_ALLOWED,
                MIME_PLAINTEXT,
                "Method not allowed"
            )
            session.uri == "/healthz" -> newFixedLengthResponse("ok")
            session.uri.startsWith("/stream/") -> handleStream(session)
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        }
    } catch (error: Exception) {
        Timber.e(error, "Proxy error")
        internalError(error.message ?: "unexpected error")
    }

    private fun handleStream(session: IHTTPSession): Response {
        // For example "/stream/abc123" gives "abc123", while "/stream/" or "/stream/  " gives an
        // empty id and a 400.
        val fileId = session.uri.removePrefix("/stream/").trim()
        if (fileId.isEmpty()) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Missing file id")
        }

        // runBlocking bridges the suspend lookup onto NanoHTTPD's request thread; a null entry
        // only loses the MIME hint.
        val entry: DriveEntry? = runBlocking { driveCache.getEntry(fileId) }
        // A failed result from the client becomes a 500 "Missing credentials".
        val downloadUrl = runBlocking { driveApiClient.buildFileDownloadUrl(fileId) }.getOrNull()
            ?: return internalError("Missing credentials")

        // NanoHTTPD stores request header names in lower case, hence "range".
        val connection = openConnection(downloadUrl, session.headers["range"])
            ?: return internalError("Unable to contact Google Drive")

        // Common upstream codes are mapped directly; anything else goes through NanoHTTPD's lookup.
        val status = when (connection.responseCode) {
            200 -> Response.Status.OK
            206 -> Response.Status.PARTIAL_CONTENT
            403 -> Response.Status.FORBIDDEN
            404 -> Response.Status.NOT_FOUND
            else -> Response.Status.lookup(connection.responseCode)
        } ?: run {
            // No response will own the connection, so it is released here.
            connection.disconnect()
            return internalError("Unexpected status ${connection.responseCode}")
        }

        // Precedence runs cached entry, then upstream Content-Type, then the request's
        // content-type, then octet-stream.
        val mimeType = entry?.mimeType
            ?: connection.contentType
            ?: session.headers["content-type"]
            ?: "application/octet-stream"

        val proxyStream = ProxyInputStream(connection)
        // A known upstream length is sent as a fixed-length body, since chunked encoding and
        // Content-Length together are invalid; an unknown one is sent chunked.
        val length = connection.getHeaderFieldLong("Content-Length", -1)
        val response = if (length >= 0) {
            newFixedLengthResponse(status, mimeType, proxyStream, length)
        } else {
            newChunkedResponse(status, mimeType, proxyStream)
        }
        // Only headers present upstream are copied; Content-Range and Accept-Ranges let players
        // seek within the stream.
        return response.apply {
            copyHeader("Content-Length", connection)
            copyHeader("Content-Range", connection)
            copyHeader("Accept-Ranges", connection)
            copyHeader("ETag", connection)
        }
    }

    private fun openConnection(urlString: String, range: String?): HttpURLConnection? {
        return try {
            (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 60_000
                // Asking for identity encoding keeps the relayed bytes equal to the upstream
                // Content-Length and Content-Range.
                setRequestProperty("Accept-Encoding", "identity")
                // A missing or blank range is not forwarded, so the upstream returns the whole
                // file.
                if (!range.isNullOrBlank()) {
                    setRequestProperty("Range", range)
                }
            }
        } catch (error: Exception) {
            // openConnection does not connect yet, so this only catches URL or setup failures; the
            // caller turns null into a 500.
            Timber.e(error, "Failed to open upstream connection")
            null
        }
    }

    private fun Response.copyHeader(name: String, connection: HttpURLConnection) {
        connection.getHeaderField(name)?.let { addHeader(name, it) }
    }

    private fun internalError(message: String): Response = newFixedLengthResponse(
        Response.Status.INTERNAL_ERROR,
        MIME_PLAINTEXT,
        message
    )

    companion object {
        private const val SOCKET_TIMEOUT = 10_000
        private const val PROXY_BASE_URL = "http://127.0.0.1:8789"

        private fun resolvePort(): Int {
            val parsed = Uri.parse(PROXY_BASE_URL)
            // Uri reports -1 when no explicit port is given, falling back to 8789.
            return if (parsed.port != -1) parsed.port else 8789
        }

        private fun resolveHost(): String {
            return Uri.parse(PROXY_BASE_URL).host ?: "127.0.0.1"
        }
    }
}
