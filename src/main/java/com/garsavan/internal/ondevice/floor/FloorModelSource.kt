/*
 * Gets the strategy's floor model ready: downloads it through the store and loads it, once per
 * model URL and extras count. A ready or pending load of the same model is shared; a failed one is
 * tried again on the next ask. Moving to another model closes the previous one once its load ends.
 */
package com.garsavan.internal.ondevice.floor

import com.garsavan.internal.ondevice.DownloadedModel
import com.garsavan.internal.ondevice.DownloadedModelStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async

internal class FloorModelSource(
    private val store: DownloadedModelStore,
    private val loader: suspend (DownloadedModel, Int) -> FloorModelLoadResult,
    private val scope: CoroutineScope,
) {
    private var current: Pair<Pair<String, Int>, Deferred<FloorModelLoadResult>>? = null

    /** The load of [modelUrl] for [extras] extras; never completes exceptionally except by cancellation. */
    @OptIn(ExperimentalCoroutinesApi::class)
    @Synchronized
    fun load(modelUrl: String, extras: Int): Deferred<FloorModelLoadResult> {
        val key = modelUrl to extras
        current?.let { (currentKey, pending) ->
            val failed = pending.isCompleted && pending.getCompleted() !is FloorModelLoadResult.Loaded
            if (currentKey == key && !failed) return pending
            if (currentKey != key) pending.invokeOnCompletion {
                if (it == null) (pending.getCompleted() as? FloorModelLoadResult.Loaded)?.model?.model?.close()
            }
        }
        val started = scope.async {
            val downloaded = try {
                store.fetch(modelUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@async FloorModelLoadResult.DownloadFailed("can't download $modelUrl: $e")
            }
            try {
                loader(downloaded, extras)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FloorModelLoadResult.Failed(FloorModelLoadFailure.LOAD_FAILED, "can't load $modelUrl: $e")
            }
        }
        current = key to started
        return started
    }
}
