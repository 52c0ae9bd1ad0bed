package com.teldevia.tv.network

import com.teldevia.tv.signedInStandIn
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriveProxyServiceTest {

    private val google = signedInStandIn()

    @After
    fun stop() = google.stop()

    @Test
    fun streamsDriveFilesWholeAndByRangeUntilStopped() {
        val bytes = ByteArray(1_000) { it.toByte() }
        val id = google.addFile("clip.mp4", bytes)
        val service = Robolectric.buildService(DriveProxyService::class.java).create().startCommand(0, 1)

        assertEquals(200 to "ok", request("/healthz").let { it.responseCode to it.inputStream.reader().readText() })
        val whole = request("/stream/$id")
        assertEquals("video/mp4", whole.contentType)
        // The whole file goes out with a fixed Content-Length of 1000 and no chunked transfer
        // encoding.
        assertEquals("1000" to null, whole.getHeaderField("Content-Length") to whole.getHeaderField("Transfer-Encoding"))
        assertArrayEquals(bytes, whole.inputStream.readBytes())
        val part = request("/stream/$id") { setRequestProperty("Range", "bytes=100-199") }
        assertEquals(206, part.responseCode)
        // The range 100-199 is inclusive, so 100 bytes come back; they match copyOfRange(100,
        // 200), whose end is exclusive.
        assertEquals("bytes 100-199/1000", part.getHeaderField("Content-Range"))
        assertArrayEquals(bytes.copyOfRange(100, 200), part.inputStream.readBytes())
        // An upstream error reaches the player with its status and body.
        val missing = request("/stream/unknown")
        assertEquals(404, missing.responseCode)
        assertTrue(missing.errorStream.reader().readText().contains("File not found"))

        assertEquals(405, request("/healthz") { requestMethod = "POST" }.responseCode)
        assertEquals(404, request("/other").responseCode)
        // POST gives 405, an unknown path gives 404, and a stream path with no id gives 400.
        assertEquals(400, request("/stream/").responseCode)

        service.destroy()
        try {
            // After destroy, connecting must throw ConnectException; any response means the server
            // is still listening.
            request("/healthz").responseCode
            throw AssertionError("proxy still running")
        } catch (expected: ConnectException) {
        }
    }

    private fun request(path: String, setUp: HttpURLConnection.() -> Unit = {}) =
        (URL("http://127.0.0.1:8789$path").openConnection() as HttpURLConnection).apply(setUp)
}
