package com.garsavan.internal.service

import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long

/** Session counters; lengths are in seconds, of the session before the current one. */
data class SessionCounts(
    val sessionCount: Long,
    val lastSessionLength: Long,
    val sdkSessionCount: Long,
    val sdkLastSessionLength: Long,
)

/** The SDK session in progress: its number, the previous one's length (s) and its start (epoch ms). */
data class SdkSession(
    val sdkSessionCount: Long,
    val sdkLastSessionLength: Long,
    val startedAt: Long,
)

/** Supplies the SDK session in progress. */
fun interface CurrentSdkSessionSource {
    suspend fun currentSdkSession(): SdkSession
}

/**
 * Keeps two kinds of session in [storage], so the counts carry across restarts:
 * - the SDK session: one per SDK start; it begins when this manager is created (one per init);
 * - the app session: driven by tracked events; an event flagged as a session start, or the first
 *   event after [SESSION_TIMEOUT_MS] without events, begins a new one.
 * Each new session records how long the one before it ran (its start to its last event).
 */
class SessionManager(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider,
) : CurrentSdkSessionSource {
    private val createdAt = timeProvider.currentTimeMillis()
    private val mutex = Mutex()
    private var state: MutableMap<String, Long>? = null

    /** The current counts, without recording activity. */
    suspend fun counts(): SessionCounts = mutex.withLock { loadLocked().toCounts() }

    override suspend fun currentSdkSession(): SdkSession = mutex.withLock {
        val s = loadLocked()
        SdkSession(s.getValue(SDK_COUNT), s.getValue(SDK_LAST_LENGTH), s.getValue(SDK_START))
    }

    /** Records one tracked event, starting a new app session when due, and returns the counts. */
    suspend fun onTrackedEvent(isSessionStart: Boolean): SessionCounts = mutex.withLock {
        val s = loadLocked()
        val now = timeProvider.currentTimeMillis()
        val count = s.getValue(COUNT)
        if (isSessionStart || count == 0L || now - s.getValue(LAST) > SESSION_TIMEOUT_MS) {
            if (count > 0L) s[LAST_LENGTH] = seconds(s.getValue(LAST) - s.getValue(START))
            s[COUNT] = count + 1
            s[START] = now
        }
        s[LAST] = now
        s[SDK_LAST] = now
        persistLocked(s)
        s.toCounts()
    }

    /** Reads the stored state once; the first read of this instance starts a new SDK session. */
    private suspend fun loadLocked(): MutableMap<String, Long> {
        state?.let { return it }
        val s = KEYS.associateWith { 0L }.toMutableMap()
        try {
            storage.getString(STORAGE_KEY)?.takeIf { it.isNotBlank() }?.let { text ->
                Json.parseToJsonElement(text).jsonObject.forEach { (k, v) -> if (k in s) s[k] = (v as JsonPrimitive).long }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Stored sessions unreadable, starting over: ${e.message}")
        }
        if (s.getValue(SDK_COUNT) > 0L) s[SDK_LAST_LENGTH] = seconds(s.getValue(SDK_LAST) - s.getValue(SDK_START))
        s[SDK_COUNT] = s.getValue(SDK_COUNT) + 1
        s[SDK_START] = createdAt
        s[SDK_LAST] = createdAt
        persistLocked(s)
        return s.also { state = it }
    }

    private suspend fun persistLocked(s: Map<String, Long>) {
        storage.putString(STORAGE_KEY, JsonObject(s.mapValues { JsonPrimitive(it.value) }).toString())
    }

    private fun Map<String, Long>.toCounts() = SessionCounts(
        getValue(COUNT), getValue(LAST_LENGTH), getValue(SDK_COUNT), getValue(SDK_LAST_LENGTH),
    )

    private fun seconds(ms: Long): Long = maxOf(0L, ms / 1000L)

    companion object {
        /** An event after this long without events begins a new app session. */
        const val SESSION_TIMEOUT_MS = 30L * 60L * 1000L

        private const val TAG = "SessionManager"
        private const val STORAGE_KEY = "garsavan_sessions"
        private const val COUNT = "count"
        private const val START = "start"
        private const val LAST = "last"
        private const val LAST_LENGTH = "lastLength"
        private const val SDK_COUNT = "sdkCount"
        private const val SDK_START = "sdkStart"
        private const val SDK_LAST = "sdkLast"
        private const val SDK_LAST_LENGTH = "sdkLastLength"
        private val KEYS = listOf(COUNT, START, LAST, LAST_LENGTH, SDK_COUNT, SDK_START, SDK_LAST, SDK_LAST_LENGTH)
    }
}
