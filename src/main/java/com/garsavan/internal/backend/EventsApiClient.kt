package com.garsavan.internal.backend

import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The event pipeline to the backend. Events are queued in [storage] (so unsent ones survive a
 * restart) and sent in batches of at most [batchSize] to the first ingest host that answers; a host
 * that fails hands the batch to the next one, and the host that worked is tried first next time.
 * A flush runs when the queue reaches a full batch, every [flushIntervalMs], and when the app goes
 * to the background. Batches stay queued while offline or when every host fails.
 */
internal class EventsApiClient(
    scope: CoroutineScope,
    private val apiKey: String,
    private val hosts: List<IngestHost>,
    private val timeProvider: TimeProvider,
    lifecycleObserver: ApplicationLifecycleObserver,
    private val storage: LocalStorage,
    private val connectivityMonitor: ConnectivityMonitor,
    private val appId: String,
    private val sdkVersion: String,
    private val internalUserId: String,
    private val remoteLog: () -> RemoteDebugLog,
    private val batchSize: Int = 20,
    flushIntervalMs: Long = 15_000L,
) {
    private val queueLock = Mutex()
    private val flushLock = Mutex()
    private var queue: MutableList<JsonObject>? = null
    @Volatile private var preferredHost = 0

    init {
        scope.launch {
            lifecycleObserver.isInForeground.collect { foreground -> if (!foreground) flush() }
        }
        scope.launch {
            while (true) {
                delay(flushIntervalMs)
                flush()
            }
        }
    }

    /** Queues one event; a full batch is sent right away. */
    suspend fun send(event: JsonObject) {
        val size = queueLock.withLock {
            val events = loadLocked()
            events.add(event)
            // The oldest events go first when the queue outgrows its bound while hosts are down.
            if (events.size > MAX_QUEUED) events.subList(0, events.size - MAX_QUEUED).clear()
            persistLocked(events)
            events.size
        }
        if (size >= batchSize) flush()
    }

    /** Sends every queued event in batches; true when the queue was emptied. */
    suspend fun flush(): Boolean = flushLock.withLock { flushLocked() }

    private suspend fun flushLocked(): Boolean {
        while (true) {
            val batch = queueLock.withLock { loadLocked().take(batchSize) }
            if (batch.isEmpty()) return true
            if (!connectivityMonitor.isOnline) return false
            if (!post(batch)) return false
            // Only appends happen meanwhile, so the sent batch is still the head of the queue.
            queueLock.withLock {
                val events = loadLocked()
                events.subList(0, minOf(batch.size, events.size)).clear()
                persistLocked(events)
            }
        }
    }

    private suspend fun post(batch: List<JsonObject>): Boolean {
        val body = buildJsonObject {
            put("appId", appId)
            put("sdkVersion", sdkVersion)
            put("internalUserId", internalUserId)
            put("sentAt", timeProvider.currentTimeMillis())
            put("events", JsonArray(batch))
        }.toString()
        val start = preferredHost
        for (i in hosts.indices) {
            val index = (start + i) % hosts.size
            val host = hosts[index]
            try {
                val response = Http.call(host.eventsUrl, "POST", Http.authHeaders(apiKey, appId), body)
                if (response.isSuccessful) {
                    preferredHost = index
                    return true
                }
                if (response.code in 400..499 && response.code != 408 && response.code != 429) {
                    // The batch itself was refused; retrying it would block the queue forever.
                    remoteLog().warn(code = "events_batch_rejected", message = "HTTP ${response.code} from ${host.baseUrl}")
                    preferredHost = index
                    return true
                }
                GarsavanLogger.warn(TAG, "Ingest host ${host.baseUrl} answered HTTP ${response.code}, trying next")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.warn(TAG, "Ingest host ${host.baseUrl} failed: ${e.message}, trying next")
            }
        }
        remoteLog().warn(code = "events_all_hosts_failed", message = "No ingest host accepted a batch of ${batch.size}")
        return false
    }

    private suspend fun loadLocked(): MutableList<JsonObject> {
        queue?.let { return it }
        val stored = try {
            storage.getString(QUEUE_KEY)?.let { text -> Json.parseToJsonElement(text).jsonArray.map { it.jsonObject } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Stored event queue unreadable, starting empty: ${e.message}")
            null
        }
        return (stored.orEmpty()).toMutableList().also { queue = it }
    }

    private suspend fun persistLocked(events: List<JsonObject>) {
        storage.putString(QUEUE_KEY, JsonArray(events).toString())
    }

    private companion object {
        const val TAG = "EventsApiClient"
        const val QUEUE_KEY = "garsavan_events_queue"
        const val MAX_QUEUED = 1000
    }
}
