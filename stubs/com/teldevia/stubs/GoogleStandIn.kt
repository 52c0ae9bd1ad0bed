/*
 * Stand-in for Google's Drive API v3 and OAuth 2.0 servers, which can't be reached here: a small
 * NanoHTTPD server on a loopback port with a real in-memory Drive (folders, files with bytes, a
 * change log) and a token endpoint that issues codes, refresh tokens and access tokens.
 * Compiled with the tests; start() points the app's drive.api.url and oauth.url settings at it.
 */
package com.teldevia.stubs

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class GoogleStandIn : NanoHTTPD("127.0.0.1", 0) {

    class Item(val id: String, var name: String, val mimeType: String, var bytes: ByteArray?, val parents: List<String>) {
        var modifiedTime: String = Instant.now().toString()
        var version = 1L
    }

    private class Change(val token: Int, val fileId: String, val item: Item?)

    private class Client(val secret: String) {
        val codes = mutableSetOf<String>()
        val refreshTokens = mutableSetOf<String>()
    }

    val rootId = "0A" + UUID.randomUUID().toString().replace("-", "").take(16)
    private val items = linkedMapOf(rootId to Item(rootId, "My Drive", FOLDER, null, emptyList()))
    private val changes = mutableListOf<Change>()
    private var nextToken = 1
    private val clients = mutableMapOf<String, Client>()
    private val accessTokens = mutableSetOf<String>()

    val url: String get() = "http://127.0.0.1:$listeningPort"

    // ---- the Drive, filled by a test's calls or from a folder on disk

    @Synchronized
    fun addFolder(name: String, parentId: String = rootId): String = add(Item(newId(), name, FOLDER, null, listOf(parentId)))

    @Synchronized
    fun addFile(name: String, bytes: ByteArray, parentId: String = rootId, mimeType: String = mimeTypeOf(name)): String =
        add(Item(newId(), name, mimeType, bytes, listOf(parentId)))

    @Synchronized
    fun changeFile(id: String, bytes: ByteArray) {
        val item = items.getValue(id)
        item.bytes = bytes
        item.version++
        item.modifiedTime = Instant.now().toString()
        changes += Change(nextToken++, id, item)
    }

    @Synchronized
    fun remove(id: String) {
        items.values.filter { id in it.parents }.forEach { remove(it.id) }
        items.remove(id)
        changes += Change(nextToken++, id, null)
    }

    fun loadFolder(dir: File, parentId: String = rootId) {
        dir.listFiles()?.sortedBy { it.name }?.forEach { file ->
            if (file.isDirectory) loadFolder(file, addFolder(file.name, parentId)) else addFile(file.name, file.readBytes(), parentId)
        }
    }

    private fun add(item: Item): String {
        items[item.id] = item
        changes += Change(nextToken++, item.id, item)
        return item.id
    }

    // ---- OAuth clients, filled by a test's calls

    @Synchronized
    fun registerClient(clientId: String, clientSecret: String) {
        clients[clientId] = Client(clientSecret)
    }

    @Synchronized
    fun issueCode(clientId: String): String = "4/${UUID.randomUUID()}".also { clients.getValue(clientId).codes += it }

    @Synchronized
    fun issueRefreshToken(clientId: String): String = "1//${UUID.randomUUID()}".also { clients.getValue(clientId).refreshTokens += it }

    // ---- HTTP

    @Synchronized
    override fun serve(session: IHTTPSession): Response {
        if (session.method == Method.POST) session.parseBody(HashMap())
        val params = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
        return when {
            session.uri == "/token" && session.method == Method.POST -> token(params)
            session.uri == "/revoke" && session.method == Method.POST -> revoke(params["token"].orEmpty())
            !session.uri.startsWith(DRIVE) -> json(Response.Status.NOT_FOUND, error("not_found", session.uri))
            bearer(session, params) !in accessTokens -> json(Response.Status.UNAUTHORIZED, error("unauthorized", "Invalid Credentials"))
            else -> drive(session.uri.removePrefix(DRIVE), params, session.headers["range"])
        }
    }

    private fun bearer(session: IHTTPSession, params: Map<String, String>): String =
        session.headers["authorization"]?.removePrefix("Bearer ") ?: params["access_token"].orEmpty()

    private fun token(params: Map<String, String>): Response {
        val client = clients[params["client_id"]]
        if (client == null || client.secret != params["client_secret"]) return badRequest("invalid_client", "The OAuth client was not found.")
        return when (params["grant_type"]) {
            "authorization_code" -> {
                // Only the client secret and the single-use code are checked here, while Google's
                // token endpoint also requires the redirect_uri to match the one used when the
                // code was issued.
                if (!client.codes.remove(params["code"])) return badRequest("invalid_grant", "Malformed auth code.")
                json(Response.Status.OK, tokens(issueRefreshToken(params["client_id"]!!)))
            }
            "refresh_token" -> {
                if (params["refresh_token"] !in client.refreshTokens) return badRequest("invalid_grant", "Token has been expired or revoked.")
                json(Response.Status.OK, tokens(null))
            }
            else -> badRequest("unsupported_grant_type", "Invalid grant_type: ${params["grant_type"]}")
        }
    }

    private fun tokens(refreshToken: String?) = buildJsonObject {
        val accessToken = "ya29." + UUID.randomUUID()
        // Access tokens issued here stay valid until revoked, although expires_in is sent; Google
        // stops accepting an access token once that many seconds have passed.
        accessTokens += accessToken
        put("access_token", accessToken)
        refreshToken?.let { put("refresh_token", it) }
        put("expires_in", 3599)
        put("token_type", "Bearer")
        put("scope", "https://www.googleapis.com/auth/drive.readonly")
    }

    private fun revoke(token: String): Response {
        // Revoking a refresh token here leaves access tokens already issued for it working, and
        // the reverse also holds; Google revokes the whole grant whichever of the two tokens is
        // sent.
        val known = accessTokens.remove(token) or clients.values.any { it.refreshTokens.remove(token) }
        return if (known) json(Response.Status.OK, buildJsonObject { }) else badRequest("invalid_token", "Token expired or revoked")
    }

    private fun drive(path: String, params: Map<String, String>, range: String?): Response {
        val pageSize = params["pageSize"]?.toIntOrNull() ?: 100
        val start = params["pageToken"]?.toIntOrNull() ?: 0
        return when {
            path == "/about" -> json(Response.Status.OK, buildJsonObject { put("rootFolderId", rootId) })
            path == "/changes/startPageToken" -> json(Response.Status.OK, buildJsonObject { put("startPageToken", "$nextToken") })
            path == "/changes" -> {
                val page = changes.filter { it.token >= start }.take(pageSize)
                json(Response.Status.OK, buildJsonObject {
                    putJsonArray("changes") {
                        page.forEach { change ->
                            add(buildJsonObject {
                                put("fileId", change.fileId)
                                put("removed", change.item == null)
                                change.item?.let { put("file", metadata(it)) }
                            })
                        }
                    }
                    if (page.size == pageSize && page.last().token + 1 < nextToken) put("nextPageToken", "${page.last().token + 1}")
                    else put("newStartPageToken", "$nextToken")
                })
            }
            path == "/files" -> {
                // Only the "'id' in parents" term of q is read, and any other terms and the fields
                // parameter are ignored, so every file always comes back with full metadata; Drive
                // applies the whole query and lists only default fields unless fields asks for
                // more.
                val parent = Regex("'([^']+)' in parents").find(params["q"].orEmpty())?.groupValues?.get(1)?.let { if (it == "root") rootId else it }
                val children = items.values.filter { parent == null || parent in it.parents }
                json(Response.Status.OK, buildJsonObject {
                    putJsonArray("files") { children.drop(start).take(pageSize).forEach { add(metadata(it)) } }
                    if (start + pageSize < children.size) put("nextPageToken", "${start + pageSize}")
                })
            }
            path.startsWith("/files/") -> {
                // The id is looked up as given, so "root" finds nothing here, whereas Drive
                // accepts "root" as the id of the user's root folder.
                val item = items[path.removePrefix("/files/")] ?: return json(Response.Status.NOT_FOUND, error("notFound", "File not found"))
                if (params["alt"] == "media") media(item, range) else json(Response.Status.OK, metadata(item))
            }
            else -> json(Response.Status.NOT_FOUND, error("notFound", path))
        }
    }

    private fun media(item: Item, range: String?): Response {
        val bytes = item.bytes ?: return badRequest("fileNotDownloadable", "Only files with binary content can be downloaded")
        val match = range?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (match == null) {
            return newFixedLengthResponse(Response.Status.OK, item.mimeType, ByteArrayInputStream(bytes), bytes.size.toLong())
                .apply { addHeader("Accept-Ranges", "bytes") }
        }
        val (from, to) = match.destructured
        val first = if (from.isEmpty()) maxOf(0, bytes.size - to.toInt()) else from.toInt()
        val last = if (from.isEmpty() || to.isEmpty()) bytes.size - 1 else minOf(to.toInt(), bytes.size - 1)
        if (first > last) {
            return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
                .apply { addHeader("Content-Range", "bytes */${bytes.size}") }
        }
        return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, item.mimeType, ByteArrayInputStream(bytes, first, last - first + 1), (last - first + 1).toLong())
            .apply {
                addHeader("Accept-Ranges", "bytes")
                addHeader("Content-Range", "bytes $first-$last/${bytes.size}")
            }
    }

    private fun metadata(item: Item) = buildJsonObject {
        put("id", item.id)
        put("name", item.name)
        put("mimeType", item.mimeType)
        item.bytes?.let { bytes ->
            put("size", bytes.size.toString())
            put("md5Checksum", MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) })
        }
        put("modifiedTime", item.modifiedTime)
        put("version", item.version.toString())
        putJsonArray("parents") { item.parents.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
    }

    /**
     * Drive API errors are also built in this OAuth shape here, while Drive itself answers with an
     * error object that holds code, message and an errors list.
     */
    private fun error(code: String, description: String) = buildJsonObject {
        put("error", code)
        put("error_description", description)
    }

    private fun badRequest(code: String, description: String) = json(Response.Status.BAD_REQUEST, error(code, description))

    private fun json(status: Response.Status, body: JsonObject) = newFixedLengthResponse(status, "application/json", body.toString())

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(20)

    companion object {
        const val FOLDER = "application/vnd.google-apps.folder"
        private const val DRIVE = "/drive/v3"
        private val MIME_TYPES = mapOf(
            "mp4" to "video/mp4", "mkv" to "video/x-matroska", "avi" to "video/x-msvideo", "webm" to "video/webm",
            "mp3" to "audio/mpeg", "flac" to "audio/flac", "ogg" to "audio/ogg", "wav" to "audio/wav",
            "zip" to "application/zip", "rar" to "application/x-rar-compressed", "7z" to "application/x-7z-compressed",
            "jpg" to "image/jpeg", "png" to "image/png", "txt" to "text/plain", "pdf" to "application/pdf"
        )

        fun mimeTypeOf(name: String) = MIME_TYPES[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

        /** Starts a stand-in and points the app's drive.api.url and oauth.url settings at it. */
        fun start(): GoogleStandIn = GoogleStandIn().apply {
            start(SOCKET_READ_TIMEOUT, true)
            System.setProperty("drive.api.url", "$url$DRIVE")
            System.setProperty("oauth.url", url)
        }
    }
}
