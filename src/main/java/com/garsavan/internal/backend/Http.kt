/*
 * Each call opens an HttpURLConnection on the IO dispatcher, writes an optional JSON body and
 * reads the whole response into an HttpResponse. Callers check isSuccessful and the status code
 * themselves, because an HTTP error status is returned as a response and only connection or stream
 * failures throw. authHeaders gives the key and app headers that callers pass with each request.
 */
package com.garsavan.internal.backend

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A finished HTTP exchange: status code and the raw response body. */
internal class HttpResponse(val code: Int, val body: ByteArray) {
    val isSuccessful: Boolean get() = code in 200..299
    fun text(): String = body.toString(Charsets.UTF_8)
}

/** Blocking HttpURLConnection calls, run on the IO dispatcher; network failures throw IOException. */
internal object Http {
    private const val TIMEOUT_MS = 10_000

    suspend fun call(
        url: String,
        method: String,
        headers: Map<String, String>,
        body: String? = null,
    ): HttpResponse = withContext(Dispatchers.IO) {
        // A URL with a non-HTTP scheme opens a different connection type, so the cast yields null
        // and the call fails with an IOException.
        val connection = URL(url).openConnection() as? HttpURLConnection
            ?: throw IOException("not an HTTP URL: $url")
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // For a status of 400 or more, HttpURLConnection throws when inputStream is read, so
            // the body is taken from errorStream. That stream can be null, and an empty body is
            // used then.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            HttpResponse(code, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect()
        }
    }

    fun authHeaders(apiKey: String, appId: String): Map<String, String> =
        mapOf("X-Api-Key" to apiKey, "X-App-Id" to appId)
}
