/*
 * Keeps the downloaded floor model in app-private storage (a no-backup folder), one file per model
 * URL named by the URL's hash. fetch downloads through ModelApiClient when the file is missing or
 * older than the maximum age, drops the files of other URLs after a successful download, and keeps
 * using a stale copy when a refresh fails.
 */
package com.garsavan.internal.ondevice

import android.content.Context
import com.garsavan.internal.backend.ModelApiClient
import com.garsavan.internal.util.GarsavanLogger
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A model file on disk and the URL it came from. */
internal data class DownloadedModel(val url: String, val file: File)

internal class DownloadedModelStore(
    private val root: File,
    private val downloader: ModelApiClient,
    private val maxAgeMs: Long = MAX_AGE_MS,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val lock = Mutex()

    /** The stored model of [modelUrl], downloaded first when missing or stale; throws when none can be had. */
    suspend fun fetch(modelUrl: String): DownloadedModel = lock.withLock {
        val file = File(root, fileName(modelUrl))
        val fresh = file.isFile && file.length() > 0 && now() - file.lastModified() in 0 until maxAgeMs
        if (!fresh) {
            try {
                downloader.download(modelUrl, file)
                file.setLastModified(now())
                root.listFiles()?.filter { it != file && it.name.endsWith(SUFFIX) }?.forEach { it.delete() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!file.isFile) throw e
                GarsavanLogger.warn(TAG, "Model refresh failed, using the stored copy", e)
            }
        }
        DownloadedModel(modelUrl, file)
    }

    companion object {
        private const val TAG = "DownloadedModelStore"
        private const val SUFFIX = ".model"
        const val MAX_AGE_MS = 24L * 60 * 60 * 1000

        /** The app-private folder models are kept in. */
        fun defaultRoot(context: Context): File = File(context.noBackupFilesDir, "garsavan/models")

        private fun fileName(modelUrl: String): String =
            MessageDigest.getInstance("SHA-256").digest(modelUrl.toByteArray())
                .take(16).joinToString("") { "%02x".format(it) } + SUFFIX
    }
}
