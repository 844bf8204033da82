/*
 * Counts shown ads per format for one SDK session and keeps them in storage as a single JSON
 * object under KEY, holding the session number, the last impression time and a map from format
 * name to count. countSessionImpression asks sessionManager for the session number, then loads,
 * increments and writes back under the mutex. read takes the session number from its caller and
 * returns zero counts when the stored session differs. Missing or unreadable stored data reads as
 * empty.
 */
package com.garsavan.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * Counts shown ads per format within the current SDK session, kept in [storage]. A count made in
 * an earlier session reads as zero; the time of the last impression is kept across sessions.
 */
class SessionImpressions(
    private val storage: LocalStorage,
    private val sessionManager: CurrentSdkSessionSource,
    private val timeProvider: TimeProvider,
) {
    /** The counts of one session; [lastImpressionAt] is epoch ms, null before any impression. */
    data class Counts(val interstitial: Int, val rewarded: Int, val lastImpressionAt: Long?)

    /**
     * Serialises each load-increment-save, so two impressions counted together in this instance
     * can't both read the same count and lose one.
     */
    private val mutex = Mutex()

    suspend fun countSessionImpression(format: GarsavanAdFormatType) {
        /**
         * The session number and time are read before the lock is taken, so they belong to the
         * moment of the call.
         */
        val session = sessionManager.currentSdkSession().sdkSessionCount
        val now = timeProvider.currentTimeMillis()
        mutex.withLock {
            val stored = load()
            // Example: stored session 3 with INTER=2, current session 4: the map starts empty and
            // INTER becomes 1; every format's old count is dropped.
            val counts = if (stored.session == session) stored.counts.toMutableMap() else mutableMapOf()
            // Keys are enum names, matching the INTER.name and REWARD.name lookups in read; other
            // formats are stored but never returned.
            counts[format.name] = (counts[format.name] ?: 0) + 1
            // The whole object is rewritten, and lastAt becomes now whichever session it is.
            val json = JsonObject(
                mapOf(
                    SESSION to JsonPrimitive(session),
                    LAST_AT to JsonPrimitive(now),
                    COUNTS to JsonObject(counts.mapValues { JsonPrimitive(it.value) }),
                ),
            )
            storage.putString(KEY, json.toString())
        }
    }

    suspend fun read(sdkSessionCount: Long): Counts = mutex.withLock {
        val stored = load()
        // Example: stored session 3 with lastAt 1000, read(4) gives Counts(0, 0, 1000).
        val counts = if (stored.session == sdkSessionCount) stored.counts else emptyMap()
        Counts(
            interstitial = counts[GarsavanAdFormatType.INTER.name] ?: 0,
            rewarded = counts[GarsavanAdFormatType.REWARD.name] ?: 0,
            lastImpressionAt = stored.lastAt,
        )
    }

    private class Stored(val session: Long?, val lastAt: Long?, val counts: Map<String, Int>)

    /**
     * No stored value or a blank one gives all nulls without an exception; a stored session that
     * is not a number throws and is caught below, while a bad lastAt only becomes null.
     */
    private suspend fun load(): Stored = try {
        val json = storage.getString(KEY)?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
        Stored(
            session = json?.get(SESSION)?.jsonPrimitive?.long,
            lastAt = json?.get(LAST_AT)?.jsonPrimitive?.longOrNull,
            counts = json?.get(COUNTS)?.jsonObject?.mapValues { it.value.jsonPrimitive.int }.orEmpty(),
        )
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not mistaken for unreadable data.
        throw e
    } catch (e: Exception) {
        GarsavanLogger.warn(TAG, "Stored impression counts unreadable, starting over: ${e.message}")
        // The unreadable value stays stored until the next countSessionImpression overwrites it.
        Stored(null, null, emptyMap())
    }

    private companion object {
        const val TAG = "SessionImpressions"
        const val KEY = "garsavan_session_impressions"
        /**
         * These are the stored JSON field names; renaming one makes existing data read as empty or
         * null.
         */
        const val SESSION = "session"
        const val LAST_AT = "lastAt"
        const val COUNTS = "counts"
    }
}
