/*
 * Loads the remote ad config and keeps its strategy and ad unit ids current. initialize runs the
 * first attempt once under fetchLock: a fresh fetch, or the cached entry when that yields nothing
 * and the key was not refused. The result is stored in firstAttempt, which every caller awaits.
 * refreshCache later refetches when the config came from the cache or its time to live has passed,
 * at most once per retry interval, and skips the fetch when another holds the lock. apply stores
 * the response, admits a parsed strategy through the callback that publishes it, and then passes
 * on the ad unit ids when they changed.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.history.AdRequestRecord
import com.garsavan.ads.internal.strategy.Strategy
import com.garsavan.ads.internal.strategy.StrategyParseResult
import com.garsavan.ads.internal.strategy.StrategyParser
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.ConfigRejectedException
import com.garsavan.internal.backend.ConfigResponse
import com.garsavan.internal.backend.jsonOf
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.service.CurrentSdkSessionSource
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Fetches the ad configuration through [configApiClient] with the device, session, consent,
 * history and connectivity facts it is handed, and falls back to [cache] when the backend cannot
 * be reached. A key the backend refuses clears the cache and leaves the SDK without a config. The
 * strategy is parsed with StrategyParser and applied through [smartFloorStrategyAdmit]; the ad
 * unit ids of each new config go to [onAdUnitIds].
 */
internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val cache: ConfigCache,
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val internalUserId: String,
    private val sdkVersion: String,
    private val unitySdkVersion: String?,
    private val timeZone: TimeZone,
    private val locale: Locale,
    private val timeProvider: TimeProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val isOnline: () -> Boolean,
    private val connectionType: () -> Any?,
    private val initLatencyMs: () -> Long?,
    private val consentSnapshot: () -> ConsentSnapshot,
    private val sessionSource: CurrentSdkSessionSource,
    private val historyCallback: suspend () -> List<AdRequestRecord>,
    private val adNetworkCountry: () -> String?,
    private val uniqueIdGenerator: () -> String,
    private val logProvider: () -> RemoteDebugLog,
    private val smartFloorStrategyAdmit: suspend (Strategy, () -> Unit) -> List<Any>,
    private val onAdUnitIds: (List<String>) -> Unit,
    private val runningHint: () -> Any?,
) : ConfigRepository {
    /**
     * These fields are read by the getters from any thread without the lock, so they are volatile.
     */
    @Volatile private var current: ConfigResponse? = null
    @Volatile private var outcome: InitOutcome? = null
    @Volatile private var appliedStrategy: Strategy? = null
    /**
     * The time the config was received, or the cache entry's savedAt for a cached config, so the
     * time to live counts from when it was saved.
     */
    @Volatile private var configTime = 0L
    /**
     * Set at the start of every fetchFresh, even when offline, so refreshCache waits
     * RETRY_INTERVAL_MS between attempts of any outcome.
     */
    @Volatile private var lastAttempt = 0L
    /**
     * Nothing in this class clears the flag once it is set; after a refusal both refreshes and the
     * cache fallback stop.
     */
    @Volatile private var rejected = false
    /**
     * Not volatile, because it is touched only in apply, which runs only while fetchLock is held.
     */
    private var deliveredAdUnitIds: List<String> = emptyList()
    private val updates = MutableStateFlow(0)
    private val fetchLock = Mutex()
    private val firstAttempt = CompletableDeferred<InitOutcome?>()

    override val isInitialized: Boolean get() = current != null
    override val isHoldout: Boolean get() = current?.isHoldout ?: false
    override val requestId: String get() = current?.requestId.orEmpty()
    override val initOutcome: InitOutcome? get() = outcome
    override val strategy: Strategy? get() = appliedStrategy
    override val strategyUpdates: StateFlow<Int> = updates.asStateFlow()
    override val mediationSettings: MediationSettings? get() = current?.mediationSettings

    override suspend fun initialize(): InitOutcome? {
        // Double-checked: the unlocked test skips the mutex once settled, and the locked test
        // keeps concurrent first callers from fetching twice.
        if (!firstAttempt.isCompleted) {
            fetchLock.withLock {
                if (!firstAttempt.isCompleted) {
                    // For example, offline at first start with a saved entry for this user gives
                    // CACHE; a refused key gives null without reading the cache.
                    val result = fetchFresh() ?: if (rejected) null else loadCache()
                    GarsavanLogger.info(TAG, "Config initialized: ${result ?: "no config"}")
                    firstAttempt.complete(result)
                }
            }
        }
        return firstAttempt.await()
    }

    override suspend fun getStrategy(): Strategy? {
        initialize()
        return appliedStrategy
    }

    /**
     * Before the first attempt settles, a refresh is just initialize.
     */
    override suspend fun refreshCache() {
        if (!firstAttempt.isCompleted) {
            initialize()
            return
        }
        if (rejected) return
        val now = timeProvider.currentTimeMillis()
        // A missing time to live counts as 0, so the config is never fresh. For example, with a
        // time to live of 300 s, a FRESH config fetched 200 s ago is kept. A CACHE config is never
        // fresh and is refetched once the 60 s since the last attempt have passed.
        val ttlMs = (current?.cacheTtlSeconds ?: 0L) * 1000
        val fresh = outcome == InitOutcome.FRESH && now - configTime < ttlMs
        if (fresh || now - lastAttempt < RETRY_INTERVAL_MS) return
        // One fetch at a time; a refresh that finds one running has nothing to add.
        if (!fetchLock.tryLock()) return
        try {
            fetchFresh()
        } finally {
            fetchLock.unlock()
        }
    }

    private suspend fun fetchFresh(): InitOutcome? {
        lastAttempt = timeProvider.currentTimeMillis()
        // Offline returns null without a request, keeping the current config.
        if (!isOnline()) return null
        return try {
            val response = configApiClient.fetchConfig(buildRequest())
            // The response is saved before apply, so a cached copy exists even if applying it
            // fails.
            cache.save(response)
            apply(response, InitOutcome.FRESH, timeProvider.currentTimeMillis())
            InitOutcome.FRESH
        } catch (e: CancellationException) {
            throw e
        } catch (e: ConfigRejectedException) {
            GarsavanLogger.error(TAG, "Backend refused the app's key: ${e.message}")
            rejected = true
            cache.clear()
            current = null
            outcome = null
            // The strategy goes with the config, so ads stop running on it.
            if (appliedStrategy != null) {
                appliedStrategy = null
                updates.update { it + 1 }
            }
            null
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Config fetch failed: ${e.message}")
            null
        }
    }

    private suspend fun loadCache(): InitOutcome? {
        val entry = cache.load() ?: return null
        apply(entry.response, InitOutcome.CACHE, entry.savedAt)
        return InitOutcome.CACHE
    }

    /**
     * Runs only under fetchLock, via fetchFresh or loadCache.
     */
    private suspend fun apply(response: ConfigResponse, source: InitOutcome, at: Long) {
        current = response
        outcome = source
        configTime = at
        // With no strategy in the response, the strategy in use also stays, as in the malformed
        // case.
        val parsed = response.strategy?.let { StrategyParser.parse(response.requestId, it) }
        val strategy = when (parsed) {
            is StrategyParseResult.Parsed -> parsed.strategy
            is StrategyParseResult.Malformed -> {
                // The strategy in use stays; the rest of the config still applies.
                logProvider().warn(code = "strategy_malformed", message = "${parsed.pointer}: ${parsed.reason}")
                null
            }
            null -> null
        }
        if (strategy != null) {
            // The repository publishes the strategy and bumps updates only when the admit callback
            // invokes this lambda; the notes returned are logged as warnings.
            val notes = smartFloorStrategyAdmit(strategy) {
                appliedStrategy = strategy
                updates.update { it + 1 }
            }
            notes.forEach { GarsavanLogger.warn(TAG, "Strategy admission: $it") }
        }
        // For example, ["a","b"] plus ["b","c"] becomes ["a","b","c"]. An identical list, in the
        // same order, is not passed on again, and an empty list is never passed.
        val ids = (response.adUnitIds + strategyAdUnitIds(strategy)).distinct()
        if (ids.isNotEmpty() && ids != deliveredAdUnitIds) {
            deliveredAdUnitIds = ids
            onAdUnitIds(ids)
        }
    }

    private fun strategyAdUnitIds(strategy: Strategy?): List<String> {
        strategy ?: return emptyList()
        val inSession = strategy.inSession.values.flatMap { listOfNotNull(it.fallback) + it.highCpmAdUnits }
        val onDevice = strategy.onDevice?.formats?.values.orEmpty().flatMap { listOf(it.fallback) + it.highCpmAdUnits }
        return (inSession + onDevice).map { it.adUnitId }
    }

    private suspend fun buildRequest(): JsonObject {
        val consent = consentSnapshot()
        return buildJsonObject {
            // Each request gets a new id; previousRequestId below links it to the one the current
            // config answered.
            put("requestId", uniqueIdGenerator())
            put("internalUserId", internalUserId)
            put("sdkVersion", sdkVersion)
            put("unitySdkVersion", unitySdkVersion)
            put("mediation", mediationType.name)
            put("timeZone", timeZone.id)
            put("locale", locale.toLanguageTag())
            put("timestamp", timeProvider.currentTimeMillis())
            put("online", isOnline())
            put("connectionType", connectionType()?.toString())
            put("initLatencyMs", initLatencyMs())
            put("adNetworkCountry", adNetworkCountry())
            put("runningStrategy", runningHint()?.toString())
            put("previousRequestId", current?.requestId)
            put("consent", jsonOf(mapOf(
                "gdprApplies" to consent.gdprApplies, "tcString" to consent.tcString,
                "additionalConsent" to consent.additionalConsent, "usPrivacy" to consent.usPrivacy,
                "gppString" to consent.gppString,
            )))
            // Each fact is optional: one that cannot be read is sent as null, not a failed request.
            put("device", orNull { deviceInfoProvider.get().toJson() })
            put("session", orNull {
                val session = sessionSource.currentSdkSession()
                jsonOf(mapOf(
                    "sdkSessionCount" to session.sdkSessionCount,
                    "sdkLastSessionLength" to session.sdkLastSessionLength,
                ))
            })
            put("history", orNull {
                // Only the last MAX_HISTORY records are sent, and "impressed" is derived from
                // whether an impression timestamp exists.
                JsonArray(historyCallback().takeLast(MAX_HISTORY).map {
                    jsonOf(mapOf(
                        "format" to it.format, "adUnitId" to it.adUnitId, "slot" to it.slot,
                        "isFallback" to it.isFallback, "filled" to it.filled, "network" to it.network,
                        "cpm" to it.cpm, "bidFloor" to it.bidFloor, "latency" to it.latency,
                        "timestamp" to it.timestamp, "impressed" to (it.impTimestamp != null),
                    ))
                })
            })
        }
    }

    /**
     * Being inline lets the blocks passed in call suspend functions such as historyCallback.
     * Cancellation is rethrown rather than turned into JsonNull.
     */
    private inline fun orNull(block: () -> JsonElement): JsonElement = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        GarsavanLogger.warn(TAG, "Config request fact unavailable: ${e.message}")
        JsonNull
    }

    private companion object {
        const val TAG = "ConfigRepository"
        /**
         * The minimum gap between fetch attempts made by refreshCache.
         */
        const val RETRY_INTERVAL_MS = 60_000L
        const val MAX_HISTORY = 50
    }
}
