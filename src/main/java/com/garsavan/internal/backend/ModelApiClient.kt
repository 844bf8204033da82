package com.garsavan.internal.backend

import java.io.File
import java.io.IOException

/** Downloads the floor model file that a strategy's onDevice block names by URL. */
internal class ModelApiClient(
    private val apiKey: String,
    private val appId: String,
) {
    /** Writes the model at [modelUrl] to [target] (through a temp file, so a failed download leaves no partial file). */
    suspend fun download(modelUrl: String, target: File) {
        val response = Http.call(modelUrl, "GET", Http.authHeaders(apiKey, appId))
        if (!response.isSuccessful || response.body.isEmpty()) {
            throw IOException("model download failed: HTTP ${response.code}")
        }
        target.parentFile?.mkdirs()
        val temp = File(target.path + ".part")
        temp.writeBytes(response.body)
        target.delete()
        if (!temp.renameTo(target)) {
            temp.delete()
            throw IOException("could not store the model at $target")
        }
    }
}
