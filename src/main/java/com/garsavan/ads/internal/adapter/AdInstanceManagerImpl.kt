/*
 * Keeps one fullscreen ad instance per ad unit id for the interstitial and rewarded formats,
 * building MAX or LevelPlay adapters by mediation type, and runs each load through them. Publisher
 * extra parameters go straight to a live MAX instance, or wait in a per-unit buffer that
 * createOrGetAdInstance hands to the instance it creates; both paths drop values when the config
 * is not in holdout. For each format, the instance map object is also the lock that guards its
 * buffer. startLoadingAd stamps consent and runs the load under a watchdog. It opens a history
 * record from the adapter's forwarded-request callback, then closes it with the outcome before
 * tracking the result.
 */
package com.garsavan.ads.internal.adapter

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinInterstitialAd
import com.garsavan.ads.internal.adapter.applovin.ApplovinRewardedAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayRewardedAd
import com.garsavan.ads.internal.history.AdRequestFormat
import com.garsavan.ads.internal.history.AdRequestHistory
import com.garsavan.ads.internal.history.PendingAdRequest
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.strategy.AdUnitConfigConflict
import com.garsavan.internal.backend.model.LoadStrategyAdUnit
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The nullable collaborators are optional: a null reviewer, expiration reporter, holdout holder or
 * MAX provider is passed through to the MAX adapters as null, and a null adRequestHistory makes
 * both history steps return early.
 */
internal class AdInstanceManagerImpl(
    internal val mediationType: GarsavanMediationType,
    private val context: Context,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val onCountryReceived: (String) -> Unit,
    private val configRepository: ConfigRepository,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val expirationReporter: AppLovinExpirationReporter? = null,
    private val heldHoldoutLoads: HeldHoldoutLoads? = null,
    private val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    // Remote debug capture sink, resolved lazily and passed to the ad adapters. Defaults to
    // [RemoteDebugLog.Noop].
    internal val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
    // Whether an ad unit without a live instance is back-to-back enabled, keyed by its ad unit id.
    private val isBackToBackEnabled: (String) -> Boolean = { true },
    // Optional providers of the MAX ad objects, forwarded to the MAX adapters; null lets the
    // adapter build its own. LevelPlay ignores both.
    private val maxInterstitialProvider: ((String) -> MaxInterstitialAd)? = null,
    private val maxRewardedProvider: ((String) -> MaxRewardedAd)? = null,
    // Optional ad request history; null disables recording. Only MAX loads outside holdout are
    // recorded.
    private val adRequestHistory: AdRequestHistory? = null
) : AdInstanceManager {
    companion object {
        private const val TAG = "AdInstanceManager"

        // How long a load may stay unanswered before it is reported.
        private const val LOAD_WATCHDOG_MILLIS = 120_000L
    }

    // ConcurrentHashMap allows unlocked single reads, as in adUnitFlags, but every
    // check-then-create and every buffer access also synchronizes on the map object itself, so a
    // lookup and its create or buffer step happen atomically.
    override val interstitialInstances: MutableMap<String, FullscreenAd> = ConcurrentHashMap()
    override val rewardedInstances: MutableMap<String, FullscreenAd> = ConcurrentHashMap()

    // Parameters set before their ad unit's instance exists; handed to the instance when it is
    // created. Guarded by the matching instance map's lock.
    private val pendingInterstitialParameters = HashMap<String, PendingParameters>()
    private val pendingRewardedParameters = HashMap<String, PendingParameters>()

    // Ad unit ids whose unanswered load has already been reported.
    internal val reportedUnansweredLoadAdUnitIds = ConcurrentHashMap<String, Boolean>()

    /**
     * Extras buffered for a MAX ad unit whose instance does not exist yet.
     */
    private class PendingParameters {
        // Insertion-ordered; setting a key again overwrites its value but keeps its first
        // position, and null values are stored as given.
        val extra = LinkedHashMap<String, String?>()
        val localExtra = LinkedHashMap<String, Any?>()
    }

    // Reports ad units whose live MAX instance has a fallback role that no incoming entry for
    // the same ad unit shares.
    override fun adUnitConfigConflicts(adUnits: Map<GarsavanAdFormatType, List<AdUnit>>): List<AdUnitConfigConflict> {
        // Conflicts are only computed for MAX; LevelPlay always yields an empty list.
        if (mediationType != GarsavanMediationType.MAX) return emptyList()
        return adUnits.flatMap { (format, units) ->
            val instances = when (format) {
                GarsavanAdFormatType.INTER -> interstitialInstances
                GarsavanAdFormatType.REWARD -> rewardedInstances
                else -> return@flatMap emptyList<AdUnitConfigConflict>()
            }
            // Grouping handles several entries for one ad unit: there is a conflict only if none
            // of them shares the live fallback flag. Example: live isFallback=true with incoming
            // [false, true] gives none; with [false, false] it reports isFallback=false,
            // taken from the first entry.
            units.groupBy { it.adUnitId }.mapNotNull { (adUnitId, duplicateUnits) ->
                val existing = instances[adUnitId] ?: return@mapNotNull null
                val incoming = duplicateUnits.first()
                    .takeIf { duplicateUnits.none { unit -> unit.isFallback == existing.isFallback } }
                    ?: return@mapNotNull null
                AdUnitConfigConflict(
                    adFormat = format,
                    adUnitId = adUnitId,
                    createdIsFallback = existing.isFallback,
                    isFallback = incoming.isFallback
                )
            }
        }
    }

    // A live instance is the source of both per-ad flags. Without one, a MAX unit takes the
    // back-to-back lookup and its planned autoRetry; other mediations default both to true.
    override fun adUnitFlags(adFormatType: GarsavanAdFormatType, adUnit: AdUnit): LoadStrategyAdUnit {
        // BANNER and MREC never have an instance here, so they fall through to the defaults.
        val existing = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances[adUnit.adUnitId]
            GarsavanAdFormatType.REWARD -> rewardedInstances[adUnit.adUnitId]
            else -> null
        }
        val isMaxMediation = mediationType == GarsavanMediationType.MAX
        // Example: a MAX unit with no instance asks isBackToBackEnabled(adUnitId); a LevelPlay
        // unit with no instance gets true.
        val backToBackEnabled = when {
            existing != null -> existing.backToBackEnabled
            isMaxMediation -> isBackToBackEnabled(adUnit.adUnitId)
            else -> true
        }
        val autoRetryEnabled = when {
            existing != null -> existing.autoRetryEnabled
            // A live instance's own flag wins even when the incoming config plans a different
            // autoRetry value.
            isMaxMediation -> adUnit.autoRetryEnabled
            else -> true
        }
        return LoadStrategyAdUnit.of(
            adFormatType = adFormatType,
            adUnit = adUnit,
            backToBackEnabled = backToBackEnabled,
            autoRetryEnabled = autoRetryEnabled
        )
    }

    // Parameter setters on the ad instance — see [AdInstanceManager.setExtraParameter].
    //
    // Applied to the live MAX instance, or buffered for the ad unit ([PendingParameters]) until
    // its instance is created; an ad unit that is never loaded applies nothing. Dropped for trial
    // users, non-fullscreen formats and LevelPlay.
    override fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?) {
        // A null result means the value was buffered or dropped, so the setter returns; otherwise
        // it is applied to the live instance after the lock has been released.
        val ad = lookupOrBuffer(adFormatType, adUnitId, caller = "setExtraParameter") { buffer ->
            buffer.extra[key] = value
        } ?: return
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?) {
        val ad = lookupOrBuffer(adFormatType, adUnitId, caller = "setLocalExtraParameter") { buffer ->
            buffer.localExtra[key] = value
        } ?: return
        ad.setLocalExtraParameter(key, value)
    }

    /**
     * Resolves the live ad for one of the parameter setters, or buffers [buffer] for the ad unit
     * until its instance exists. Returns null when the value was buffered or dropped (trial user /
     * LevelPlay / non-fullscreen format); the caller applies to the returned ad otherwise.
     *
     * For a trial user the buffered parameters of the format are cleared as well.
     */
    private fun lookupOrBuffer(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        caller: String,
        buffer: (PendingParameters) -> Unit
    ): FullscreenAd? {
        // Chooses the instance map and its matching buffer, so the lock taken below guards both.
        val (instances, pending) = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances to pendingInterstitialParameters
            GarsavanAdFormatType.REWARD -> rewardedInstances to pendingRewardedParameters
            else -> {
                GarsavanLogger.warn(TAG, "$caller: $adFormatType is not a fullscreen format (adUnitId: $adUnitId)")
                return null
            }
        }
        // Checked before the lock, so LevelPlay never touches the buffers.
        if (mediationType == GarsavanMediationType.LevelPlay) {
            GarsavanLogger.warn(TAG, "$caller is not supported on LevelPlay; value for $adUnitId dropped")
            return null
        }
        synchronized(instances) {
            // A trial user clears the whole format's buffer, not only this unit's, so values
            // buffered earlier in holdout can't reach an instance created later.
            if (!configRepository.isHoldout) {
                pending.clear()
                GarsavanLogger.debug(TAG, "$caller: trial user; value for $adUnitId dropped (publisher parameters apply in holdout only)")
                return null
            }
            val ad = instances[adUnitId]
            // A live instance takes the value directly and its buffer is left untouched.
            if (ad != null) return ad
            // The first value for a unit creates its buffer; later values accumulate, and a
            // repeated key replaces the earlier value.
            buffer(pending.getOrPut(adUnitId) { PendingParameters() })
            GarsavanLogger.debug(TAG, "$caller: no $adFormatType instance for $adUnitId yet; buffered until the SDK creates one under this id (may never apply if the unit is never loaded)")
            return null
        }
    }

    // Reuses the existing instance or creates one, locking the instance map so concurrent loads
    // can't duplicate it. A new instance takes the parameters buffered for its ad unit.
    override fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String
    ): List<FullscreenAd>? {
        // An empty list returns null rather than an empty list, so callers can tell no request
        // from no result.
        if (adUnits.isEmpty()) {
            GarsavanLogger.warn(TAG, "No ad units provided for $loadingStrategy loading")
            return null
        }
        GarsavanLogger.info(
            TAG,
            "Loading for $adFormatType from placement format $placementFormat, has started ($loadingStrategy)"
        )
        // Read once and shared by every unit in this call.
        val overrideBidFloorKey = configRepository.mediationSettings?.overrideBidFloorKey
        // The result keeps the order of adUnits; an id listed twice returns the same instance
        // twice.
        return adUnits.map { adUnit ->
            when (adFormatType) {
                // The lock is held per unit, not for the whole list. The getOrPut factory only
                // runs when the id is missing, so the buffer is consumed only when a new instance
                // is built.
                GarsavanAdFormatType.INTER -> synchronized(interstitialInstances) {
                    interstitialInstances.getOrPut(adUnit.adUnitId) {
                        createInterstitialAd(adUnit, overrideBidFloorKey, pending = takePending(pendingInterstitialParameters, adUnit.adUnitId))
                    }
                }

                GarsavanAdFormatType.REWARD -> synchronized(rewardedInstances) {
                    rewardedInstances.getOrPut(adUnit.adUnitId) {
                        createRewardedAd(adUnit, overrideBidFloorKey, pending = takePending(pendingRewardedParameters, adUnit.adUnitId))
                    }
                }

                // error throws, abandoning the rest of the list; instances already created for
                // earlier units stay in their maps.
                GarsavanAdFormatType.BANNER,
                GarsavanAdFormatType.MREC -> error("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }
    }

    // Removes and returns the parameters buffered for the ad unit whose instance is being created —
    // the same gate as lookupOrBuffer: a trial user's buffered values are dropped here and never
    // reach the instance. Called inside the instance-map lock.
    private fun takePending(pending: MutableMap<String, PendingParameters>, adUnitId: String): PendingParameters? {
        // The buffer is removed even when not in holdout, so a trial user's values are discarded
        // rather than kept for later.
        val buffered = pending.remove(adUnitId)?.takeIf { configRepository.isHoldout } ?: return null
        GarsavanLogger.debug(TAG, "${buffered.extra.size} extra / ${buffered.localExtra.size} local extra buffered parameter(s) for $adUnitId handed to its new instance; applied on first MAX access")
        return buffered
    }

    // The MAX providers and buffered parameters only apply to the MAX adapters.
    private fun createInterstitialAd(adUnit: AdUnit, overrideBidFloorKey: String?, pending: PendingParameters?): FullscreenAd = when (mediationType) {
        // disableAutoRetry is the negation of the unit's autoRetryEnabled. The isBackToBackEnabled
        // lambda re-queries the lookup on each call, so later changes reach the live instance. The
        // MAX provider is wrapped to bind this ad unit id.
        GarsavanMediationType.MAX -> ApplovinInterstitialAd(
            adUnitId = adUnit.adUnitId,
            disableAutoRetry = !adUnit.autoRetryEnabled,
            isBackToBackEnabled = { isBackToBackEnabled(adUnit.adUnitId) },
            overrideBidFloor = adUnit.overrideBidFloor,
            overrideBidFloorKey = overrideBidFloorKey,
            bidFloor = adUnit.bidFloor,
            isFallback = adUnit.isFallback,
            context = context,
            reviewReporter = reviewReporter,
            adProvider = maxInterstitialProvider?.let { provider -> { provider(adUnit.adUnitId) } },
            expirationReporter = expirationReporter,
            heldHoldoutLoads = heldHoldoutLoads,
            remoteDebugLog = remoteDebugLog,
            initialExtraParameters = pending?.extra ?: emptyMap(),
            initialLocalExtraParameters = pending?.localExtra ?: emptyMap()
        )

        // LevelPlay receives no buffered parameters, MAX providers or reporters, but is the only
        // adapter given onCountryReceived.
        GarsavanMediationType.LevelPlay -> LevelPlayInterstitialAd(
            context = context,
            adUnitId = adUnit.adUnitId,
            bidFloor = adUnit.bidFloor,
            overrideBidFloor = adUnit.overrideBidFloor,
            isFallback = adUnit.isFallback,
            onCountryReceived = onCountryReceived,
            remoteDebugLog = remoteDebugLog
        )
    }

    // Same construction as createInterstitialAd, using the rewarded adapters and
    // maxRewardedProvider.
    private fun createRewardedAd(adUnit: AdUnit, overrideBidFloorKey: String?, pending: PendingParameters?): FullscreenAd = when (mediationType) {
        GarsavanMediationType.MAX -> ApplovinRewardedAd(
            adUnitId = adUnit.adUnitId,
            disableAutoRetry = !adUnit.autoRetryEnabled,
            isBackToBackEnabled = { isBackToBackEnabled(adUnit.adUnitId) },
            overrideBidFloor = adUnit.overrideBidFloor,
            overrideBidFloorKey = overrideBidFloorKey,
            bidFloor = adUnit.bidFloor,
            isFallback = adUnit.isFallback,
            context = context,
            reviewReporter = reviewReporter,
            adProvider = maxRewardedProvider?.let { provider -> { provider(adUnit.adUnitId) } },
            expirationReporter = expirationReporter,
            heldHoldoutLoads = heldHoldoutLoads,
            remoteDebugLog = remoteDebugLog,
            initialExtraParameters = pending?.extra ?: emptyMap(),
            initialLocalExtraParameters = pending?.localExtra ?: emptyMap()
        )

        GarsavanMediationType.LevelPlay -> LevelPlayRewardedAd(
            context = context,
            adUnitId = adUnit.adUnitId,
            bidFloor = adUnit.bidFloor,
            overrideBidFloor = adUnit.overrideBidFloor,
            isFallback = adUnit.isFallback,
            onCountryReceived = onCountryReceived,
            remoteDebugLog = remoteDebugLog
        )
    }

    // Each call invokes the generator, so every load gets a fresh id.
    override fun newAdLoadId(): String = uniqueIdGenerator.invoke()

    override suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, errorMsg: String?) -> Unit
    ): LoadOutcome {
        // Stamp the current consent snapshot on the ad before it loads.
        ad.consentSnapshot = consentSnapshotProvider()
        // Set only if the adapter calls the forwarded-request callback; stays null otherwise, and
        // nothing is recorded.
        var historyRecord: PendingAdRequest? = null
        val outcome = watchUnansweredLoad(ad, adFormatType, isHoldout) {
            // The callback opens the record as the request is forwarded, so the record carries the
            // floors actually sent, not the configured ones.
            ad.loadAd(adLoadId, requestId) { forwarded ->
                historyRecord = startHistoryRecord(
                    adFormatType, ad, isHoldout, adLoadId, requestId, forwarded
                )
                // Tag the instance with its open history record before the outcome is recorded.
                ad.historyRecordId = historyRecord?.id
            }
        }
        // Closed before logging and tracking, and only when a record was opened.
        historyRecord?.let { finishHistoryRecord(it, ad, outcome) }
        // Copied to a local so the null check and the printed value come from one read.
        val overrideFloor = ad.overrideBidFloor
        val adDesc = "$adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId} (" +
                (if (overrideFloor != null) "overrideBidFloor=$overrideFloor" else "bidFloor=${ad.bidFloor}") + ")"
        when (outcome) {
            LoadOutcome.Filled -> {
                // Latency in milliseconds becomes a Duration for the log; a null latency prints as
                // null.
                val latency = ad.latency?.toDuration(DurationUnit.MILLISECONDS)
                // Revenue is scaled by 1000 into cpm, for example 0.0025 becomes 2.5.
                val cpm = ad.revenue?.times(1_000)
                GarsavanLogger.info(TAG, "Load success ($latency) $adDesc, cpm: $cpm")
                // A null errorMsg marks the tracked call as a success.
                trackAdSequentialCall(ad, placementFormatType, isHoldout, null)
            }

            LoadOutcome.NoFill -> {
                val msg = "Load failed $adDesc. Reason: ${ad.loadErrorMsg}"
                GarsavanLogger.info(TAG, msg)
                // The same message that is logged is passed as errorMsg.
                trackAdSequentialCall(ad, placementFormatType, isHoldout, msg)
            }

            // An ad from this unit is showing; nothing is tracked.
            LoadOutcome.Ignored -> GarsavanLogger.debug(TAG, "Load ignored $adDesc: an ad from this unit is showing")
        }
        return outcome
    }

    // Runs the load and reports it once per ad unit if it stays unanswered past
    // LOAD_WATCHDOG_MILLIS; the watchdog ends with the load.
    private suspend fun watchUnansweredLoad(
        ad: FullscreenAd,
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
        load: suspend () -> LoadOutcome
    ): LoadOutcome = coroutineScope {
        // The watchdog is a child of coroutineScope, which waits for its children; without the
        // cancel in finally, every load would wait out the full watchdog delay before returning.
        val watchdog = launch {
            delay(LOAD_WATCHDOG_MILLIS)
            // putIfAbsent returns null only for the first report of an id, so each ad unit is
            // warned about at most once across all loads; the load itself is not cancelled.
            if (reportedUnansweredLoadAdUnitIds.putIfAbsent(ad.adUnitId, true) == null) {
                GarsavanLogger.warn(TAG, "No load callback for $adFormatType ad with adUnitId: ${ad.adUnitId} after $LOAD_WATCHDOG_MILLIS ms ($mediationType, holdout: $isHoldout)")
            }
        }
        try {
            load()
        } finally {
            watchdog.cancel()
        }
    }

    // Opens an ad request history record for a MAX load outside holdout. Failures are logged and
    // never block the load.
    internal fun startHistoryRecord(
        adFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        adLoadId: String,
        requestId: String,
        forwarded: ForwardedRequest
    ): PendingAdRequest? {
        // A null history disables recording; holdout loads and LevelPlay are excluded next.
        val history = adRequestHistory ?: return null
        if (mediationType != GarsavanMediationType.MAX || isHoldout) return null
        val format = when (adFormatType) {
            GarsavanAdFormatType.INTER -> AdRequestFormat.INTER
            GarsavanAdFormatType.REWARD -> AdRequestFormat.REWARD
            // Returning null here means no record is opened for non-fullscreen formats.
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> return null
        }
        // Slot 0 is the fallback slot; without a request slot the ad's fallback role decides it.
        val requestSlot = ad.requestSlot
        // Example: requestSlot 0 gives true, requestSlot 2 gives false, and a null slot falls back
        // to ad.isFallback.
        val isFallbackSlot = requestSlot?.let { it == 0 } ?: ad.isFallback
        return try {
            // Without a request slot the slot is derived from the fallback flag: 0 for fallback, 1
            // otherwise.
            history.start(
                format = format,
                adUnitId = ad.adUnitId,
                trackerRequestId = requestId,
                adLoadId = adLoadId,
                bidFloor = forwarded.floor,
                overrideBidFloor = forwarded.overrideBidFloor,
                backToBackEnabled = ad.backToBackEnabled,
                autoRetryEnabled = ad.autoRetryEnabled,
                isFallback = isFallbackSlot,
                slot = requestSlot ?: if (isFallbackSlot) 0 else 1
            )
        } catch (e: Exception) {
            // The exception is logged and null returned, so the load goes on without a record.
            GarsavanLogger.warn(TAG, "Failed to start an ad request history record for ${ad.adUnitId}: ${e.message}")
            null
        }
    }

    // Any record failure is logged and swallowed, so history never changes the load outcome.
    private suspend fun finishHistoryRecord(request: PendingAdRequest, ad: FullscreenAd, outcome: LoadOutcome) {
        val history = adRequestHistory ?: return
        try {
            when (outcome) {
                LoadOutcome.Filled -> history.recordFilled(
                    request = request,
                    cpm = ad.revenue?.times(1_000),
                    networkName = ad.networkName,
                    adLatencyMillis = ad.sdkLatencyMillis,
                    mediatorLatencyMillis = mediatorLatency(ad)
                )
                // Only a 204 (no fill) is recorded as unfilled; other load errors are not recorded.
                LoadOutcome.NoFill -> if (ad.loadError?.code == 204) {
                    // Both latencies come from the instance; a negative mediator latency is stored
                    // as null.
                    history.recordUnfilled(
                        request = request,
                        adLatencyMillis = ad.sdkLatencyMillis,
                        mediatorLatencyMillis = mediatorLatency(ad)
                    )
                }
                // An ignored load records nothing.
                LoadOutcome.Ignored -> {}
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation isn't swallowed by the generic catch below;
            // kotlinx coroutines use this same exception type on the JVM.
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Failed to record ad request history for ${request.adUnitId}: ${e.message}")
        }
    }

    // A negative latency is treated as unknown.
    private fun mediatorLatency(ad: FullscreenAd) = ad.latency?.takeIf { it >= 0 }

    // History record ids of the ready instances, each instance map copied under its own lock.
    override fun availableHistoryRecordIds(): Set<String> {
        // Each map is copied under its own lock, and isReady is then checked outside both locks.
        val instances = synchronized(interstitialInstances) { interstitialInstances.values.toList() } +
            synchronized(rewardedInstances) { rewardedInstances.values.toList() }
        // Ready instances without a history record id are skipped, and the set removes duplicate
        // ids.
        return instances.filter { it.isReady }.mapNotNullTo(HashSet()) { it.historyRecordId }
    }
}
