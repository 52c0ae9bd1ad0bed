/*
 * Sends OAuth form posts on Android. postForm moves the blocking postFormBlocking call onto the IO
 * dispatcher. That function encodes the map, writes it as the request body and reads the reply as
 * text into an HttpResponse.
 */
package com.teldevia.drivecore.auth

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * OAuthHttpClient over HttpURLConnection.
 */
class AndroidOAuthHttpClient(context: Context) : OAuthHttpClient {

    override suspend fun postForm(url: String, data: Map<String, String>): HttpResponse =
        withContext(Dispatchers.IO) { postFormBlocking(url, data) }
}

/**
 * POSTs data as application/x-www-form-urlencoded; the body is read into body on 2xx and into
 * errorBody otherwise.
 */
internal fun postFormBlocking(url: String, data: Map<String, String>): HttpResponse {
    // Keys and values are each URL-encoded in UTF-8, so the pair "a b" to "x&y" becomes a+b=x%26y.
    val form = data.entries.joinToString("&") { (key, value) ->
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.setRequestProperty("Accept", "application/json")
        connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
        val status = connection.responseCode
        // Any status outside 200..299 leaves body null and puts the error stream's text in
        // errorBody, or null when there is no error stream.
        return if (status in 200..299) {
            HttpResponse(status, connection.inputStream.bufferedReader().use { it.readText() }, null)
        } else {
            HttpResponse(status, null, connection.errorStream?.bufferedReader()?.use { it.readText() })
        }
    } finally {
        connection.disconnect()
    }
}
