/*
 * Keeps fullscreen ads loaded for each ad format by running two coroutine loops per format, a
 * fallback loop and a high-CPM loop, which share one rotating load id held in that format's
 * FormatState. startLoading creates that state under a lock on formatStates and then starts both
 * jobs. getLoadedAd and awaitLoadedAd read ready ads from the state, and awaitLoadedAd is woken by
 * a per-format signal that the loops fire after a load. onAdShown rotates the load id and wakes
 * both loops, and stopLoading cancels them. Changes to config, publisher id, resolver and loaded
 * ads are summed into one wake-up flow.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.strategy.FloorDecider
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.ondevice.strategy.UnavailableFloorDecider
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Continuous loading strategy with independent fallback and high-CPM loops.
 *
 * Two independent loops run per ad format:
 *
 * 1. Fallback loop: maintains a loaded fallback ad.
 *
 * 2. High-CPM loop: fills the high-CPM slots.
 *
 * The publisher ad unit ID passed to [startLoading] is recorded per format; any
 * non-blank ID replaces the previously recorded one.
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
    private val strategyResolver: LoadStrategyResolver = LoadStrategyResolver.InSessionOnly,
    private val floorDecider: FloorDecider = UnavailableFloorDecider,
    private val decideTimeout: Duration = DECIDE_TIMEOUT,
) : LoadingStrategy {

    companion object {
        private const val TAG = "ContinuousLoadingStrategy"
        // Slot id used for the single fallback load inside this strategy.
        private const val FALLBACK_SLOT = 0
        // Upper bound on how long the fallback loop waits for an answer.
        private val FALLBACK_ANSWER_TIMEOUT: Duration = 30.toDuration(DurationUnit.SECONDS)
        // Default time budget for a single decide call.
        private val DECIDE_TIMEOUT: Duration = 1.toDuration(DurationUnit.SECONDS)
    }

    private val cooldownTracker = CooldownTracker()
    /**
     * A key is present only while loading runs for that format, and the map also serves as the
     * lock in startLoading.
     */
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

    // Emits whenever an ad finishes loading for the format.
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()

    /**
     * Holds the last non-blank publisher id for each format. stopLoading does not clear it, so
     * starting a format again after a stop does not bump publisherIdUpdates a second time.
     */
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    // Last fallback AdUnit observed per format.
    private val lastFallbackUnits = ConcurrentHashMap<GarsavanAdFormatType, AdUnit>()

    // Bumped by [startLoading] when a format's publisher ad unit id is set for the first time.
    private val publisherIdUpdates = MutableStateFlow(0)
    // Bumped whenever a format's set of loaded ads changes.
    private val loadedSetUpdates = MutableStateFlow(0)

    // Sum of all wake-up counters; emits whenever any of them changes.
    internal val wakeupUpdates: Flow<Int> = combine(
        configRepository.strategyUpdates,
        publisherIdUpdates,
        strategyResolver.changes,
        loadedSetUpdates,
    ) { a, p, r, l -> a + p + r + l }

    // Current value of the combined wake-up counters.
    private fun wakeupCount(): Int =
        configRepository.strategyUpdates.value +
            publisherIdUpdates.value +
            strategyResolver.changes.value +
            loadedSetUpdates.value

    /**
     * Repeated calls for a format that is already running change only the recorded publisher id.
     * The callbacks are passed to the loops of the first call alone.
     */
    override fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (adInstance: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isFallback: Boolean, callStack: String, workflowStep: Int) -> Unit,
        trackCooldownSkip: (publisherAdUnitId: String, demandAdUnitId: String, adInstanceId: String, floor: Double, seenDemands: List<String>, callStack: String, workflowStep: Int) -> Unit,
    ) {
        // Record the publisher ad unit id whenever a non-blank one is given. Wake-up
        // listeners are notified only when the id is set for the first time.
        val bumpPublisherIdUpdates: Boolean
        synchronized(formatStates) {
            // Read before the write so a first-time set can be detected. For example, a first call
            // with null leaves wasNull true, and a later call with "x" then bumps the counter.
            val wasNull = publisherAdUnitIds[adFormatType] == null
            if (!publisherAdUnitId.isNullOrBlank()) {
                publisherAdUnitIds[adFormatType] = publisherAdUnitId
            }
            bumpPublisherIdUpdates = wasNull && !publisherAdUnitId.isNullOrBlank()

            if (formatStates.containsKey(adFormatType)) {
                GarsavanLogger.info(TAG, "Loading already started for $adFormatType, skipping")
            } else {
                GarsavanLogger.info(TAG, "Starting continuous loading for $adFormatType")

                // Created before the high-CPM loop starts, so the signal always catches loads that complete before awaitLoadedAd() is called.
                val signal = MutableSharedFlow<Unit>(replay = 1)
                // Registered before either loop starts, so awaitLoadedAd can find the signal as
                // soon as startLoading returns.
                adLoadedSignals[adFormatType] = signal
                // Wraps tryEmit so the callback has type () -> Unit, and its Boolean result is
                // dropped.
                val onAdLoaded = { signal.tryEmit(Unit); Unit }

                // Per-format starting id; onAdShown rotates it.
                val adLoadIdRef = AtomicReference(adInstanceManager.newAdLoadId())

                // Both jobs are created lazily, so they exist and are stored in FormatState before
                // either body runs.
                val fallbackJob = scope.launch(start = CoroutineStart.LAZY) {
                    runFallbackLoop(adFormatType, adLoadIdRef, trackAdSequentialCall, onAdLoaded)
                }
                val highCpmJob = scope.launch(start = CoroutineStart.LAZY) {
                    runHighCpmLoop(adFormatType, adLoadIdRef, trackAdSequentialCall, trackCooldownSkip, onAdLoaded)
                }
                // The trailing lambda is handed to FormatState. Each call raises loadedSetUpdates
                // by one and so wakes collectors of wakeupUpdates.
                formatStates[adFormatType] = FormatState(
                    adLoadIdRef = adLoadIdRef,
                    fallbackJob = fallbackJob,
                    highCpmJob = highCpmJob,
                ) { loadedSetUpdates.update { it + 1 } }
                // Started inside the lock, after the state is visible in formatStates.
                fallbackJob.start()
                highCpmJob.start()
            }
        }
        // Bumped outside the synchronized block.
        if (bumpPublisherIdUpdates) {
            // Runs only when this call was the first to supply a non-blank id for the format.
            publisherIdUpdates.update { it + 1 }
        }
    }

    override fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean {
        return getLoadedAd(adFormatType) != null
    }

    /**
     * Returns null when loading was never started or has been stopped. Otherwise it returns the
     * first ready high-CPM slot ad in slot order, then the fallback ad if it is ready, and null
     * when neither is ready.
     */
    override fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val state = formatStates[adFormatType] ?: return null
        // A ready high-CPM ad takes priority over the fallback ad.
        val heldAd = state.highCpmSlots.firstOrNull { it.ad.isReady }
        if (heldAd != null) {
            return heldAd.ad
        }
        val loadedFallbackAd = state.loadedFallbackAd
        return if (loadedFallbackAd != null && loadedFallbackAd.isReady) loadedFallbackAd else null
    }

    override suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd {
        // Fast path that avoids subscribing when an ad is already ready.
        getLoadedAd(adFormatType)?.let { return it }
        val signal = adLoadedSignals[adFormatType]
            ?: throw IllegalStateException("Loading not started for $adFormatType")
        // Because replay is 1, a load that finished just before this subscription is replayed once
        // and re-checked. Emissions that find no ready ad are dropped, and the call suspends until
        // one does.
        return signal.map { getLoadedAd(adFormatType) }
            .filterNotNull()
            .first()
    }

    /**
     * Does nothing for a format that is not loading. Because both loops read the new id from the
     * shared reference, their next loads use it.
     */
    override fun onAdShown(adFormatType: GarsavanAdFormatType) {
        val state = formatStates[adFormatType] ?: return
        // Rotate the load id shared by both loops.
        state.adLoadIdRef.set(adInstanceManager.newAdLoadId())
        GarsavanLogger.info(TAG, "Ad shown for $adFormatType, signaling both loops")
        // Signal the fallback loop through its show signal and the high-CPM loop
        // through the slot-event counter.
        state.fallbackShowSignal.signal()
        state.slotEvents.update { it + 1 }
    }

    override fun stopLoading(adFormatType: GarsavanAdFormatType) {
        // Removing the state first means that of two concurrent stop calls, only one cancels the
        // jobs.
        val state = formatStates.remove(adFormatType) ?: return
        GarsavanLogger.info(TAG, "Stopping loading for $adFormatType")
        state.fallbackJob.cancel()
        state.highCpmJob.cancel()
        // From here on, awaitLoadedAd throws for this format until startLoading runs again.
        adLoadedSignals.remove(adFormatType)
    }

    /**
     * Stops loading for all active ad formats.
     */
    override fun stopAll() {
        GarsavanLogger.info(TAG, "Stopping all loading")
        // The keys are copied to a list first because stopLoading removes entries from the map
        // during the loop.
        formatStates.keys.toList().forEach { stopLoading(it) }
    }

}
