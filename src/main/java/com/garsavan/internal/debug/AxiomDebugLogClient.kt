package com.garsavan.internal.debug

import com.garsavan.internal.backend.Http
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Uploads batches of debug lines to a log ingest service at [url]: a POST of the JSON array of
 * lines to `<url>/v1/datasets/<dataset>/ingest`, with the token as bearer. Without a dataset or
 * token nothing is sent. Failures are logged, never thrown.
 */
class AxiomDebugLogClient(
    private val url: String,
    private val dataset: String,
    private val token: String,
) {
    /** True when the batch was accepted (HTTP 2xx). */
    suspend fun send(lines: List<JsonObject>): Boolean {
        if (lines.isEmpty() || dataset.isBlank() || token.isBlank()) return false
        return try {
            val response = Http.call(
                "${url.trimEnd('/')}/v1/datasets/$dataset/ingest", "POST",
                mapOf("Authorization" to "Bearer $token"), JsonArray(lines).toString(),
            )
            if (!response.isSuccessful) GarsavanLogger.warn(TAG, "Debug log upload refused: HTTP ${response.code}")
            response.isSuccessful
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Debug log upload failed: ${e.message}")
            false
        }
    }

    private companion object {
        const val TAG = "AxiomDebugLogClient"
    }
}
