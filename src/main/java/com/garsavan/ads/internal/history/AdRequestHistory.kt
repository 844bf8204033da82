/*
 * Keeps the recent ad requests of the current user: start opens a pending request when a load is
 * forwarded, recordFilled/recordUnfilled turn it into a stored record, and saveImpressionRecord
 * stamps the show time on a record. Records are stored as one JSON list per user in the given
 * storage, newest last, capped at MAX_RECORDS. Storage access is serialized by a mutex and the
 * list is cached in memory after the first read.
 */
package com.garsavan.ads.internal.history

import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.service.CurrentSdkSessionSource
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * One instance serves one user, because the storage key is fixed from internalUserId at
 * construction. Every path that reads or writes the list takes the mutex first, and cache is only
 * touched inside it.
 */
class AdRequestHistory internal constructor(
    private val storage: LocalStorage,
    scope: CoroutineScope,
    private val timeProvider: TimeProvider,
    internalUserId: String,
    private val logProvider: () -> RemoteDebugLog,
    private val sessionSource: CurrentSdkSessionSource,
) {
    /**
     * For example, user id "u1" stores under "ad_request_history_u1".
     */
    private val key = "ad_request_history_$internalUserId"
    private val mutex = Mutex()
    /**
     * Null until the first successful read. After that the same list is changed in place and
     * written back, so storage is read once per instance.
     */
    private var cache: MutableList<AdRequestRecord>? = null

    init {
        // Reads the stored list ahead of the first load that needs it.
        scope.launch { currentUserRecords() }
    }

    /**
     * Exposes the clock that stamps timestamp, so elapsed times can be measured on that same
     * clock.
     */
    fun currentTimeMillis(): Long = timeProvider.currentTimeMillis()

    /** Opens a request as it is forwarded to the mediator; nothing is stored until it finishes. */
    fun start(
        format: AdRequestFormat,
        adUnitId: String,
        trackerRequestId: String,
        adLoadId: String,
        bidFloor: Double,
        overrideBidFloor: Double?,
        backToBackEnabled: Boolean,
        autoRetryEnabled: Boolean,
        isFallback: Boolean,
        slot: Int,
    ): PendingAdRequest = PendingAdRequest(
        id = UUID.randomUUID().toString(),
        format = format,
        adUnitId = adUnitId,
        trackerRequestId = trackerRequestId,
        adLoadId = adLoadId,
        bidFloor = bidFloor,
        overrideBidFloor = overrideBidFloor,
        backToBackEnabled = backToBackEnabled,
        autoRetryEnabled = autoRetryEnabled,
        isFallback = isFallback,
        slot = slot,
        timestamp = currentTimeMillis(),
    )

    /**
     * Only a filled record carries cpm and network; the unfilled path passes null for both.
     */
    suspend fun recordFilled(
        request: PendingAdRequest,
        cpm: Double?,
        networkName: String?,
        adLatencyMillis: Long?,
        mediatorLatencyMillis: Long?,
    ) = save(finish(request, filled = true, network = networkName, cpm = cpm, adLatencyMillis, mediatorLatencyMillis))

    /**
     * Both end paths go through finish and then save. A pending request that is never finished
     * leaves no record.
     */
    suspend fun recordUnfilled(
        request: PendingAdRequest,
        adLatencyMillis: Long?,
        mediatorLatencyMillis: Long?,
    ) = save(finish(request, filled = false, network = null, cpm = null, adLatencyMillis, mediatorLatencyMillis))

    /** Stamps the show time on the record; an unknown id (dropped or of another user) is ignored. */
    suspend fun saveImpressionRecord(recordId: String, shownAt: Long) {
        // Looks the record up by id under the lock. Because save trims to MAX_RECORDS, an old
        // record may already be gone by the time its ad is shown.
        mutex.withLock {
            val records = loadLocked()
            val index = records.indexOfFirst { it.id == recordId }
            // Returning inside withLock releases the mutex and skips the write, so storage is left
            // untouched.
            if (index < 0) return
            // copy keeps every other field. A second call for the same id overwrites the earlier
            // show time.
            records[index] = records[index].copy(impTimestamp = shownAt)
            persistLocked(records)
        }
    }

    /** The stored records of the current user, oldest first. */
    suspend fun currentUserRecords(): List<AdRequestRecord> = mutex.withLock { loadLocked().toList() }

    /**
     * The session count is read when the request finishes, not when it starts, so a request that
     * spans a new session gets the later count. A missing ad latency becomes 0, while the mediator
     * latency stays null.
     */
    private suspend fun finish(
        request: PendingAdRequest,
        filled: Boolean,
        network: String?,
        cpm: Double?,
        adLatencyMillis: Long?,
        mediatorLatencyMillis: Long?,
    ) = AdRequestRecord(
        id = request.id,
        format = request.format,
        adUnitId = request.adUnitId,
        trackerRequestId = request.trackerRequestId,
        adLoadId = request.adLoadId,
        slot = request.slot,
        isFallback = request.isFallback,
        bidFloor = request.bidFloor,
        overrideBidFloor = request.overrideBidFloor,
        b2bEnabled = request.backToBackEnabled,
        autoRetryEnabled = request.autoRetryEnabled,
        timestamp = request.timestamp,
        sdkSessionCount = sessionSource.currentSdkSession().sdkSessionCount,
        filled = filled,
        network = network,
        cpm = cpm,
        latency = adLatencyMillis ?: 0L,
        mediatorLatency = mediatorLatencyMillis,
    )

    private suspend fun save(record: AdRequestRecord) {
        mutex.withLock {
            val records = loadLocked()
            records.add(record)
            // The newest record goes last and trimming happens from the front. For example, with
            // 200 stored, adding one gives 201 and the oldest is removed, leaving 200.
            while (records.size > MAX_RECORDS) records.removeAt(0)
            persistLocked(records)
        }
    }

    /**
     * Must be called with the mutex held. It returns the cached list itself, which the callers
     * change and then persist.
     */
    private suspend fun loadLocked(): MutableList<AdRequestRecord> {
        cache?.let { return it }
        // A failure in getString is outside the try and propagates to the caller. cache stays
        // null, so the next call reads again.
        val stored = storage.getString(key)
        val records = try {
            // Any single record that fails to decode (a missing key, an unknown format name, a
            // wrong type) throws, and the whole list is discarded, not only that record.
            stored?.let { Json.parseToJsonElement(it).jsonArray.map { element -> decode(element.jsonObject) } }.orEmpty()
        } catch (e: Exception) {
            // A damaged list is dropped rather than blocking every later record.
            logProvider().warn(
                code = "ad_request_history_unreadable",
                message = "Stored ad request history could not be read; starting empty",
                context = mapOf("error" to (e.message ?: e.javaClass.simpleName)),
            )
            // The damaged value stays in storage until the next save or impression stamp
            // overwrites it with the new list.
            emptyList()
        }
        // The result is cached even when empty, so a missing or damaged value is not read again.
        return records.toMutableList().also { cache = it }
    }

    private suspend fun persistLocked(records: List<AdRequestRecord>) {
        // The whole list is rewritten on every change.
        storage.putString(key, JsonArray(records.map(::encode)).toString())
    }

    /**
     * The keys here must match decode. A null field becomes JSON null through JsonPrimitive, and
     * decode's opt reads it back as null.
     */
    private fun encode(r: AdRequestRecord) = JsonObject(
        mapOf(
            "id" to JsonPrimitive(r.id),
            "format" to JsonPrimitive(r.format.name),
            "adUnitId" to JsonPrimitive(r.adUnitId),
            "trackerRequestId" to JsonPrimitive(r.trackerRequestId),
            "adLoadId" to JsonPrimitive(r.adLoadId),
            "slot" to JsonPrimitive(r.slot),
            "isFallback" to JsonPrimitive(r.isFallback),
            "bidFloor" to JsonPrimitive(r.bidFloor),
            "overrideBidFloor" to JsonPrimitive(r.overrideBidFloor),
            "b2bEnabled" to JsonPrimitive(r.b2bEnabled),
            "autoRetryEnabled" to JsonPrimitive(r.autoRetryEnabled),
            "timestamp" to JsonPrimitive(r.timestamp),
            "sdkSessionCount" to JsonPrimitive(r.sdkSessionCount),
            "filled" to JsonPrimitive(r.filled),
            "network" to JsonPrimitive(r.network),
            "cpm" to JsonPrimitive(r.cpm),
            "latency" to JsonPrimitive(r.latency),
            "mediatorLatency" to JsonPrimitive(r.mediatorLatency),
            "impTimestamp" to JsonPrimitive(r.impTimestamp),
        )
    )

    private fun decode(o: JsonObject): AdRequestRecord {
        // p throws for a missing key, which makes loadLocked drop the whole list. opt accepts
        // either a missing key or JSON null; for example, "cpm": null gives a null cpm.
        fun p(name: String) = o.getValue(name).jsonPrimitive
        fun opt(name: String) = o[name]?.takeIf { it !is JsonNull }?.jsonPrimitive
        return AdRequestRecord(
            id = p("id").content,
            format = AdRequestFormat.valueOf(p("format").content),
            adUnitId = p("adUnitId").content,
            trackerRequestId = p("trackerRequestId").content,
            adLoadId = p("adLoadId").content,
            slot = p("slot").int,
            isFallback = p("isFallback").boolean,
            bidFloor = p("bidFloor").double,
            overrideBidFloor = opt("overrideBidFloor")?.double,
            b2bEnabled = p("b2bEnabled").boolean,
            autoRetryEnabled = p("autoRetryEnabled").boolean,
            timestamp = p("timestamp").long,
            sdkSessionCount = p("sdkSessionCount").long,
            filled = p("filled").boolean,
            network = opt("network")?.content,
            cpm = opt("cpm")?.double,
            latency = p("latency").long,
            mediatorLatency = opt("mediatorLatency")?.long,
            impTimestamp = opt("impTimestamp")?.long,
        )
    }

    private companion object {
        /**
         * This is the cap per user, and save drops the oldest records beyond it.
         */
        const val MAX_RECORDS = 200
    }
}
