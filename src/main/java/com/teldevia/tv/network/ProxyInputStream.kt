package com.teldevia.tv.network

import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * The upstream body as the proxy streams it: the error body when the upstream status is an error,
 * so the mapped status reaches the player with a body. Closing it disconnects the upstream
 * connection.
 */
class ProxyInputStream(private val connection: HttpURLConnection) : FilterInputStream(openBody(connection)) {

    override fun close() {
        try {
            super.close()
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        fun openBody(connection: HttpURLConnection): InputStream {
            val body = if (connection.responseCode >= 400) connection.errorStream else connection.inputStream
            return body ?: ByteArrayInputStream(ByteArray(0))
        }
    }
}
