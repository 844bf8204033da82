package com.garsavan.internal.debug

import com.garsavan.internal.backend.jsonOf
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The remote debug log of a sampled (or forced) user. Each line is stamped with the time, the app,
 * the user, the SDK version and the user's holdout state at that moment, and is queued; the queue
 * goes to [logClient] in one batch once it holds [batchSize] lines, or [flushDelayMs] after the
 * first line queued since the last upload. A batch the client doesn't take is dropped.
 */
internal class RemoteDebugLogImpl(
    private val scope: CoroutineScope,
    private val logClient: AxiomDebugLogClient,
    @Suppress("UNUSED_PARAMETER") eventRepository: EventRepository,
    private val appId: String,
    private val userId: String,
    private val sdkVersion: String,
    private val isHoldout: () -> Boolean?,
    private val timeProvider: () -> Long,
    private val batchSize: Int = 20,
    private val flushDelayMs: Long = 5_000L,
) : RemoteDebugLog {
    private val pending = ArrayList<JsonObject>()
    private var flushScheduled = false

    override fun warn(code: String, message: String, context: Map<String, Any?>) {
        val line = buildJsonObject {
            put("_time", timeProvider())
            put("level", "warn")
            put("code", code)
            put("message", message)
            put("context", jsonOf(context))
            put("appId", appId)
            put("userId", userId)
            put("sdkVersion", sdkVersion)
            put("isHoldout", runCatching(isHoldout).getOrNull())
        }
        val full: Boolean
        val schedule: Boolean
        synchronized(pending) {
            pending += line
            full = pending.size >= batchSize
            schedule = !full && !flushScheduled
            if (schedule) flushScheduled = true
        }
        if (full) {
            scope.launch { flush() }
        } else if (schedule) {
            scope.launch {
                delay(flushDelayMs)
                flush()
            }
        }
    }

    /** Uploads every queued line now. */
    suspend fun flush() {
        val batch = synchronized(pending) {
            flushScheduled = false
            pending.toList().also { pending.clear() }
        }
        if (batch.isNotEmpty()) logClient.send(batch)
    }
}
