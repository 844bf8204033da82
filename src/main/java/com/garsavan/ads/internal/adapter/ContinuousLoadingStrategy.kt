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
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.ads.internal.strategy.CandidateRules
import com.garsavan.ads.internal.strategy.InSessionFormat
import com.garsavan.ads.internal.strategy.Settings
import com.garsavan.ads.internal.strategy.Strategy
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.strategy.FloorDecider
import com.garsavan.internal.ondevice.strategy.FloorDecision
import com.garsavan.internal.ondevice.strategy.FloorRequest
import com.garsavan.internal.ondevice.strategy.FormatStrategy
import com.garsavan.internal.ondevice.strategy.HighCpmSlot
import com.garsavan.internal.ondevice.strategy.InferenceStamp
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason
import com.garsavan.internal.ondevice.strategy.UnavailableFloorDecider
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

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
        /**
         * The sum of the backend and tag-selection budgets, plus three seconds.
         */
        val DECIDE_TIMEOUT: Duration =
            (AiDecideBudget.BACKEND_TIMEOUT_MS + Pacing.TAG_SELECTION_BUDGET_MS).milliseconds + 3.seconds

        /**
         * Three seconds over the backend budget alone, so it is shorter than DECIDE_TIMEOUT by the
         * tag-selection budget.
         */
        val FALLBACK_ANSWER_TIMEOUT: Duration = AiDecideBudget.BACKEND_TIMEOUT_MS.milliseconds + 3.seconds

        /**
         * The format's own fallback is used with enabled forced to true. Without one, an AdUnit is
         * built from the publisher id with true, and the fallback is null when both are absent.
         * With no format, there are no high-CPM units.
         */
        fun slotsFor(format: InSessionFormat?, publisherAdUnitId: String?): AdUnitSlots = AdUnitSlots(
            fallback = format?.fallback?.copy(enabled = true) ?: publisherAdUnitId?.let { AdUnit(it, true) },
            highCpm = format?.highCpmAdUnits.orEmpty(),
        )

        /** The fallback ad unit and the high-CPM ad units of one format. */
        internal data class AdUnitSlots(val fallback: AdUnit?, val highCpm: List<AdUnit>)
    }

    private val cooldownTracker = CooldownTracker()
    /**
     * Holds one FormatState per format. A key is present only while loading runs for that format,
     * and the map also serves as the lock in startLoading. Both loops read their format's entry on
     * every pass, so removing the entry stops them at their next pass: the fallback loop breaks and
     * the high-CPM loop returns. forwardLoad and loadOnDeviceSlot read it to list the ad units
     * already held for the same format, and a format with no entry counts as holding nothing.
     */
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

    // Emits whenever an ad finishes loading for the format.
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()

    /**
     * Holds the last non-blank publisher id for each format. It is the last fallback candidate:
     * slotsFor uses it when the in-session block has no fallback, and firstCompatibleFallback tries
     * it after the strategy's fallbacks. stopLoading does not clear it, so starting a format again
     * after a stop does not bump publisherIdUpdates a second time.
     */
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    /** The last fallback unit resolved per format; FallbackOnly keeps loading it. */
    private val lastFallbackUnits = ConcurrentHashMap<GarsavanAdFormatType, AdUnit>()

    // Bumped by [startLoading] when a format's publisher ad unit id is set for the first time.
    private val publisherIdUpdates = MutableStateFlow(0)
    // Bumped whenever a format's set of loaded ads changes.
    private val loadedSetUpdates = MutableStateFlow(0)

    /**
     * Sum of all wake-up counters; emits whenever any of them changes. It is treated as a counter:
     * callers pass the count they last read with wakeupCount, and only a different value wakes
     * them.
     */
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
        trackAdSequentialCall: (adInstance: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isHoldout: Boolean, errorMessage: String?, workflowStep: Int) -> Unit,
        trackCooldownSkip: (demandAdUnitId: String, adFormat: String, requestId: String, floor: Double, seenDemands: List<String>, adLoadId: String, workflowStep: Int) -> Unit,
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


/*
 * Keeps one fallback ad loaded per ad format, using a loop that runs on the strategy's coroutine
 * scope. Each cycle picks a fallback unit according to what the strategy resolver decides for the
 * format, loads it, and holds the loaded ad in that format's FormatState until it is consumed.
 * openFallbackGate marks the first fallback answer for a format, whether
 * that is a fill, a no-fill, an error or a timeout. Every unit resolved in any branch is recorded
 * in lastFallbackUnits, but only the FallbackOnly branch reads it back.
 */

    /**
     * Continuous fallback loop for a format. Each cycle waits for connectivity, resolves the
     * fallback ad unit freshly from the current strategy, loads it and parks a loaded ad until
     * it is shown or invalidated, then starts over. Without a fallback unit the loop idles;
     * no-fills and errors back off.
     */
    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (
            GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int,
        ) -> Unit,
        onAdLoaded: () -> Unit
    ) {
        // Idle waits, no-fill backoff and error backoff all share this one manager, and only a
        // successful load resets it.
        val idleBackoffManager = BackoffManager()
        val idle = IdleBackoff(idleBackoffManager)
        // Makes sure the answer timeout is launched just once per loop, on the first cycle that
        // finds a fallback unit.
        var isFirstRun = true
        while (scope.isActive) {
            val state = formatStates[adFormatType] ?: break

            // Separates failures before a load (connectivity, resolution) from failures during a
            // load, because only the second kind opens the gate.
            var loadAttempted = false
            try {
                connectivityMonitor.awaitConnected()

                // Read again on every cycle, so each load uses the current id rather than the one
                // seen when the loop started.
                val adLoadId = adLoadIdRef.get()
                val wakeups = wakeupCount()

                // Resolve this cycle's fallback unit from the current strategy
                val strategy = configRepository.strategy
                // Becomes an empty string when there is no strategy.
                val requestId = strategy?.requestId.orEmpty()
                // OnDevice and Undecided copy the unit with isFallback = true, and Undecided falls
                // back to the in-session slots only when no on-device fallback exists.
                // FallbackOnly reuses the last resolved unit, so a format that was resolved before
                // keeps loading the same unit; only when none exists does it take the first
                // candidate without conflicts.
                val fallback = when (val format = strategyResolver.resolve(adFormatType)) {
                    is FormatStrategy.OnDevice -> format.format.fallback.copy(isFallback = true)

                    FormatStrategy.InSession -> {
                        val inSessionFormat = strategy?.inSession?.get(adFormatType)
                        slotsFor(inSessionFormat, publisherAdUnitIds[adFormatType]).fallback
                    }

                    FormatStrategy.Undecided ->
                        strategy?.onDevice?.formats?.get(adFormatType)?.fallback?.copy(isFallback = true)
                            ?: run {
                                val inSessionFormat = strategy?.inSession?.get(adFormatType)
                                slotsFor(inSessionFormat, publisherAdUnitIds[adFormatType]).fallback
                            }

                    FormatStrategy.FallbackOnly ->
                        lastFallbackUnits[adFormatType]
                            ?: firstCompatibleFallback(strategy, adFormatType)
                }?.also { lastFallbackUnits[adFormatType] = it }

                // With no unit, the loop idles using the wake-up count taken before resolution,
                // then continues, which re-checks the state and connectivity.
                if (fallback == null) {
                    idle.idle(
                        "No fallback ad unit for $adFormatType " +
                            "(no strategy ad units, no publisher id), waiting",
                        wakeups,
                    )
                    continue
                }
                idle.exitIdle()

                // Opens the gate once the timeout passes, even if the fallback never answers.
                if (isFirstRun) {
                    isFirstRun = false
                    // Uses the loop coroutine's own context, so the timer is its child and is
                    // cancelled together with the loop. If a real answer arrives first, the
                    // compareAndSet makes this call do nothing.
                    CoroutineScope(coroutineContext).launch {
                        delay(FALLBACK_ANSWER_TIMEOUT)
                        openFallbackGate(state, adFormatType, "no answer within $FALLBACK_ANSWER_TIMEOUT")
                    }
                }

                // Set before the load so that an exception thrown by loadAdUnit still counts as an
                // answer in the catch block.
                loadAttempted = true
                val loaded = loadAdUnit(
                    adUnit = fallback,
                    requestSlot = FALLBACK_SLOT,
                    adFormatType = adFormatType,
                    adLoadId = adLoadId!!,
                    requestId = requestId,
                    trackAdSequentialCall = trackAdSequentialCall,
                )

                // A null result is a no-fill: it opens the gate, and the shared backoff grows
                // because reset is not called.
                if (loaded == null) {
                    openFallbackGate(state, adFormatType, "no fill")
                    val nextBackoffMillis = idleBackoffManager.getNextBackoffMillis()
                    GarsavanLogger.info(
                        TAG,
                        "Fallback load failed for $adFormatType, backing off ${nextBackoffMillis}ms",
                    )
                    // A zero backoff skips the delay and retries right away.
                    if (nextBackoffMillis > 0) {
                        delay(nextBackoffMillis)
                    }
                    continue
                }

                // The ad is stored before the gate opens and before onAdLoaded, so anything
                // triggered by either of them can already see it.
                state.loadedFallbackAd = loaded.ad
                openFallbackGate(state, adFormatType, "filled")
                idleBackoffManager.reset()
                onAdLoaded()
                GarsavanLogger.info(
                    TAG,
                    "Fallback ad loaded for $adFormatType, waiting for show"
                )

                // Park the fallback until it is shown or invalidated.
                parkWhileLoaded(loaded, state.fallbackShowSignal)
                // Cleared once parking returns, so a shown or invalidated ad is never handed out
                // again.
                state.loadedFallbackAd = null
                GarsavanLogger.info(
                    TAG,
                    "Fallback ad shown or invalidated for $adFormatType, restarting cycle"
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the loop instead of being logged and retried
                // like an ordinary error.
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(
                    TAG,
                    "Unexpected error in fallback loop for $adFormatType: ${e.message}",
                    e,
                )
                // Only an attempted load counts as a fallback answer.
                if (loadAttempted) openFallbackGate(state, adFormatType, "error")
                // Errors use the same backoff sequence as no-fills, so a mix of the two keeps
                // lengthening the delay.
                delay(idleBackoffManager.getNextBackoffMillis())
            }
        }
    }

    /**
     * The first fallback candidate (on-device fallback, in-session fallback, publisher id),
     * marked as fallback, whose ad unit config does not conflict with other formats.
     */
    private fun firstCompatibleFallback(
        strategy: Strategy?,
        adFormatType: GarsavanAdFormatType
    ): AdUnit? {
        // Candidates are ordered on-device, then in-session, then the publisher id wrapped as an
        // AdUnit, and missing ones are dropped.
        val candidates = listOfNotNull(
            strategy?.onDevice?.formats?.get(adFormatType)?.fallback,
            strategy?.inSession?.get(adFormatType)?.fallback,
            publisherAdUnitIds[adFormatType]?.let(::AdUnit),
        ).map { it.copy(isFallback = true) }
        // Each unit is checked alone in a one-format map. The method returns null when there are
        // no candidates or every candidate conflicts.
        return candidates.firstOrNull { unit ->
            this.adInstanceManager.adUnitConfigConflicts(
                mapOf(adFormatType to listOf(unit))
            ).isEmpty()
        }
    }

    /** Records the first fallback answer of the run; high CPM loading may start after it. */
    private fun openFallbackGate(state: FormatState, adFormatType: GarsavanAdFormatType, reason: String) {
        // The flag is only set to true here, so only the first answer of a run is logged and every
        // later call is a no-op.
        if (state.fallbackAnswered.compareAndSet(false, true)) {
            GarsavanLogger.info(
                TAG,
                "First fallback response for $adFormatType ($reason), high CPM loading may start",
            )
        }
    }

/*
 * Keeps the high CPM ad slots of each ad format filled from a loop that runs until its scope is
 * cancelled or that format's state is removed. Each pass waits for the network and takes fresh
 * readings: the format's shared state, the stored strategy and the resolved load strategy. The
 * pass then idles, waits for the first fallback response, waits while the slots are full, or loads
 * through the on-device path or the waterfall. A loaded ad is appended to the format's held slots
 * and resets the backoff and the cooldown. A pass that loads nothing backs off, but a slot event
 * can cut that wait short.
 */

    /**
     * Keeps the high CPM slots of [adFormatType] filled while the scope is active: waits for
     * connectivity, reads the held slots and the strategy, then loads on-device or through the
     * waterfall, and idles or backs off when nothing can be loaded.
     */
    private suspend fun runHighCpmLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int) -> Unit,
        trackCooldownSkip: (String, String, String, Double, List<String>, String, Int) -> Unit,
        onAdLoaded: () -> Unit,
    ) {
        // Owned by this loop run alone: nextBackoffMillis sets the wait after an empty pass or an
        // error, and reset() clears it after a load.
        val backoffManager = BackoffManager()
        val idle = IdleBackoff(backoffManager)
        // Set once a load was attempted; from then on the loop no longer waits for the
        // first fallback response.
        var loadAttempted = false
        // Keeps the fallback wait message to one log line per loop run.
        var loggedFallbackWait = false

        while (scope.isActive) {
            // The whole pass is inside try, so an exception ends only this pass and the loop
            // retries after a delay.
            try {
                // Hold loading while the network is down.
                connectivityMonitor.awaitConnected()

                // return ends the whole loop, not just this pass.
                val state = formatStates[adFormatType] ?: return
                // Read once, so pruning, the slot trigger and any HeldAd stored below all refer to
                // the same slot events value.
                val observedSlotEvents = state.slotEvents.value
                val heldAds = pruneHighCpmSlots(state, observedSlotEvents, adFormatType)
                val slotTrigger = slotEvent(state, observedSlotEvents, heldAds)
                // Read before the strategy is fetched, so a wake-up that arrives later in the pass
                // differs from this count and ends the next wait.
                val observedWakeupCount = wakeupCount()

                val strategy = configRepository.strategy
                val requestId = strategy?.requestId ?: ""
                val inSession = strategy?.inSession?.get(adFormatType)
                val (adUnit, highCpmAdUnits) = slotsFor(inSession, publisherAdUnitIds[adFormatType])
                // Falls back to 20 seconds when there is no strategy or its settings give no
                // value.
                val cooldownSeconds = strategy?.settings?.cooldownSeconds(adFormatType) ?: 20

                val resolved = strategyResolver.resolve(adFormatType)

                if (resolved == FormatStrategy.Undecided) {
                    idle.idle(
                        "High CPM loading for $adFormatType waits for the load strategy decision",
                        observedWakeupCount
                    )
                    continue
                }

                if (resolved == FormatStrategy.FallbackOnly) {
                    idle.idle(
                        "High CPM loading for $adFormatType is off: no strategy block fits the ad units already created",
                        observedWakeupCount, slotTrigger
                    )
                    continue
                }

                val onDevice = resolved as? FormatStrategy.OnDevice
                val waitForFallback =
                    onDevice?.format?.waitForFallback ?: inSession?.waitForFallback ?: false
                // Without any candidate there is nothing to load, so waiting for the fallback
                // would only delay the idle or backoff paths.
                val hasCandidate = onDevice != null || adUnit != null

                // Before the first load, wait until the fallback answered or a wake-up arrives.
                if (!loadAttempted && waitForFallback && hasCandidate && !state.fallbackAnswered.value) {
                    if (!loggedFallbackWait) {
                        GarsavanLogger.info(
                            TAG,
                            "High CPM loading for $adFormatType waits for the first fallback response"
                        )
                        loggedFallbackWait = true
                    }
                    // Suspends until fallbackAnswered turns true or the wake-up count changes;
                    // continue then restarts the pass with fresh readings.
                    merge(
                        state.fallbackAnswered.filter { it }.map { },
                        wakeupUpdates.filter { it != observedWakeupCount }.map { },
                    ).first()
                    continue
                }

                // Example: an on-device format with 2 high CPM ad units and 2 held ads gives
                // slotCount 2, so the loop waits instead of loading.
                val slotCount = onDevice?.format?.highCpmAdUnits?.size ?: inSessionSlotCount(inSession)
                if (heldAds.size >= slotCount) {
                    waitWhileSlotsHeld(adFormatType, heldAds.size, slotTrigger, observedWakeupCount)
                    continue
                }

                // Only the on-device path produces an attempt; null sends the pass to the
                // waterfall branch.
                val attempt = if (onDevice != null) {
                    loadAttempted = true
                    loadOnDeviceSlot(
                        onDevice, cooldownSeconds, adFormatType,
                        adLoadIdRef.get(), requestId, trackAdSequentialCall, trackCooldownSkip,
                    )
                } else {
                    null
                }

                val loadedAd = when (attempt) {
                    is OnDeviceAttempt.Attempted -> {
                        idle.exitIdle()
                        attempt.loadedAd
                    }

                    OnDeviceAttempt.NoCandidate -> {
                        idle.idle(
                            "No candidate on-device ad unit for $adFormatType, waiting",
                            observedWakeupCount, slotTrigger
                        )
                        continue
                    }

                    // Restarts the pass at once, with no idle wait and no backoff.
                    OnDeviceAttempt.FellBack -> continue

                    null -> {
                        if (heldAds.size >= inSessionSlotCount(inSession)) {
                            waitWhileSlotsHeld(adFormatType, heldAds.size, slotTrigger, observedWakeupCount)
                            continue
                        }
                        if (highCpmAdUnits.isEmpty()) {
                            idle.idle(
                                "No high CPM ad units for $adFormatType, waiting",
                                observedWakeupCount, slotTrigger
                            )
                            continue
                        }
                        loadAttempted = true
                        // The waterfall receives the reference itself, while the on-device load
                        // gets the id current at call time.
                        val pass = runWaterfall(
                            highCpmAdUnits, state, inSession, strategy?.settings,
                            cooldownSeconds, adFormatType, adLoadIdRef, requestId,
                            trackAdSequentialCall, trackCooldownSkip,
                        )
                        if (pass is WaterfallPass.NoCandidate) {
                            idle.idle(
                                "No candidate high CPM ad unit for $adFormatType, waiting",
                                observedWakeupCount, slotTrigger
                            )
                            continue
                        }
                        idle.exitIdle()
                        (pass as? WaterfallPass.Filled)?.loadedAd
                    }
                }

                if (loadedAd != null) {
                    // A new list is assigned rather than changed in place, and each HeldAd records
                    // the slot events seen at the start of this pass.
                    val slots = state.highCpmSlots + HeldAd(loadedAd, observedSlotEvents)
                    state.highCpmSlots = slots
                    backoffManager.reset()
                    cooldownTracker.reset(adFormatType)
                    onAdLoaded()
                    val floor = loadedAd.ad.overrideBidFloor?.let { "overrideBidFloor=$it" }
                        ?: "bidFloor=${loadedAd.ad.bidFloor}"
                    val adUnitId = loadedAd.ad.adUnitId
                    GarsavanLogger.info(
                        TAG,
                        "High CPM ad loaded for $adFormatType: $adUnitId ($floor), ${slots.size} slot(s) held"
                    )
                } else {
                    // Nothing held: back off, but wake up early on a slot event.
                    val nextBackoffMillis = backoffManager.getNextBackoffMillis()
                    GarsavanLogger.info(
                        TAG,
                        "Waterfall exhausted for $adFormatType, backing off ${nextBackoffMillis}ms"
                    )
                    // A zero backoff skips the wait and starts the next pass at once; otherwise
                    // withTimeoutOrNull ends early when slotTrigger emits and returns null on
                    // timeout.
                    if (nextBackoffMillis > 0L) {
                        withTimeoutOrNull(nextBackoffMillis) {
                            slotTrigger.first()
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown, so cancelling the scope stops the loop instead of being logged and
                // retried.
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(
                    TAG,
                    "Unexpected error in high CPM loop for $adFormatType: ${e.message}",
                    e,
                )
                // Waits out the current backoff before the next pass, so a pass that keeps failing
                // does not spin.
                delay(backoffManager.getNextBackoffMillis())
            }
        }
    }

/*
 * Loads ads for one format by walking a waterfall of ad units in order and stopping at the first
 * unit that fills. Before each step it re-resolves the format's strategy, prunes the high CPM
 * slots held in the shared FormatState, and applies the candidate rules and cooldown tracker. Held
 * slots are freed when their ad is invalidated, or when a slot event has happened and the ad is no
 * longer ready. A waiting helper suspends until a slot event, the invalidation of a held ad, or a
 * change of the wakeup count.
 */

    // An in-session format with the extra slot enabled may hold two ads at once.
    private fun inSessionSlotCount(format: InSessionFormat?): Int =
        if (format != null && format.enableExtraSlot) 2 else 1

    /**
     * Returns Filled on the first unit that loads, and NoFill if the strategy turns FallbackOnly
     * mid-pass or some unit was tried. It returns NoCandidate when every unit was excluded or the
     * list was empty.
     */
    private suspend fun runWaterfall(
        adUnits: List<AdUnit>,
        state: FormatState,
        inSessionFormat: InSessionFormat?,
        settings: Settings?,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int) -> Unit,
        trackCooldownSkip: (String, String, String, Double, List<String>, String, Int) -> Unit,
    ): WaterfallPass {
        // A cooldown skip also sets this, so a pass whose only eligible unit sat in cooldown ends
        // as NoFill, not NoCandidate.
        var attempted = false

        for ((position, unit) in adUnits.withIndex()) {
            // Resolved on every step rather than once, so a strategy switch takes effect before
            // the next unit is tried.
            if (strategyResolver.resolve(adFormatType) == FormatStrategy.FallbackOnly) return WaterfallPass.NoFill

            GarsavanLogger.info(
                TAG,
                "Waterfall step ${position + 1}/${adUnits.size} for $adFormatType: ${unit.adUnitId} (${unit.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${unit.bidFloor}"})",
            )

            // A held slot may have been freed since the previous step.
            val heldBeforeStep = pruneHighCpmSlots(state, state.slotEvents.value, adFormatType)

            val adLoadId = adLoadIdRef.get()
            val loadedAds = state.loadedAds()
            // Exclusion is judged against the ads loaded right now, after pruning, so freeing a
            // slot can make a unit eligible again.
            val exclusionReason = CandidateRules.exclusion(unit, loadedAds, inSessionFormat, settings)
            if (exclusionReason != null) {
                GarsavanLogger.info(TAG, "Skipping ${unit.adUnitId}: not a candidate ($exclusionReason)")
                continue
            }
            if (unit.inCooldownGroup) {
                // The cooldown gate applies only to units in the cooldown group, and the attempt
                // is recorded before the load starts.
                if (cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)) {
                    GarsavanLogger.info(TAG, "Skipping ${unit.adUnitId} due to cooldown")
                    trackCooldownSkip(
                        unit.adUnitId,
                        adFormatType.name,
                        requestId,
                        unit.overrideBidFloor ?: unit.bidFloor,
                        loadedIds(loadedAds, unit.adUnitId),
                        adLoadId!!,
                        heldBeforeStep.size + 1,
                    )
                    attempted = true
                    continue
                }
                cooldownTracker.recordCooldownAttempt(adFormatType)
            }
            attempted = true

            val loaded =
                loadAdUnit(
                    adUnit = unit,
                    requestSlot = heldBeforeStep.size + 1,
                    adFormatType = adFormatType,
                    adLoadId = adLoadId!!,
                    requestId = requestId,
                    trackAdSequentialCall = trackAdSequentialCall,
                )
            // Units after the first fill are never tried.
            if (loaded != null) return WaterfallPass.Filled(loaded)
        }
        return if (attempted) WaterfallPass.NoFill else WaterfallPass.NoCandidate
    }

    // Drops held slots whose ad was invalidated, or was shown since the last observed slot event.
    private fun pruneHighCpmSlots(
        state: FormatState,
        observedSlotEvents: Int,
        adFormatType: GarsavanAdFormatType,
    ): List<HeldAd> {
        val refreshed = buildList {
            // Example: a slot has showsSeen 3 and the observed count is 4. If its ad is still
            // ready it is kept with showsSeen 4; otherwise its slot is freed.
            for (slot in state.highCpmSlots) {
                // The mediation SDK tore down the loaded ad, so the held slot can no longer be shown.
                if (slot.invalidated) {
                    GarsavanLogger.warn(
                        TAG,
                        "Held ${slot.ad.adUnitId} invalidated by the mediation SDK, freeing its $adFormatType slot",
                    )
                    continue
                }
                // Matching counts mean no slot event since this slot last synced, so it is kept
                // unchanged.
                if (slot.showsSeen == observedSlotEvents) {
                    add(slot)
                } else if (slot.ad.isReady) {
                    GarsavanLogger.info(TAG, "${slot.ad.adUnitId} still loaded after another ad's show, keeping its slot")
                    add(slot.copy(showsSeen = observedSlotEvents))
                } else {
                    GarsavanLogger.info(TAG, "${slot.ad.adUnitId} shown, freeing its $adFormatType slot")
                }
            }
        }
        // The pruned list is written back, so later steps and waiters start from the same held
        // set.
        state.highCpmSlots = refreshed
        return refreshed
    }

    // Fires when a slot event is recorded or a held ad is invalidated by the mediation SDK.
    // Both mean the slots must be recalculated.
    private fun slotEvent(
        state: FormatState,
        baseline: Int,
        held: List<HeldAd>,
    ): Flow<Unit> =
        merge(
            state.slotEvents.filter { count -> count != baseline },
            *held.map { slot -> slot.ad.invalidationCount.filter { slot.invalidated } }.toTypedArray(),
        ).map { }

    // Suspends until a slot event or a new wakeup arrives.
    private suspend fun waitWhileSlotsHeld(
        adFormatType: GarsavanAdFormatType,
        heldCount: Int,
        slotEvent: Flow<Unit>,
        observedWakeupCount: Int,
    ) {
        GarsavanLogger.info(TAG, "All $heldCount high CPM slot(s) of $adFormatType held, waiting for a show or loss")
        // Returns on the first emission from either source. first() then stops collecting both
        // flows. A wakeup equal to the observed count is ignored, so a count already seen cannot
        // end the wait at once.
        merge(
            slotEvent,
            wakeupUpdates.filter { it != observedWakeupCount }.map { },
        ).first()
    }

/*
 * Loads fullscreen ads for one format in two ways: an on-device slot, where a floor decider picks
 * an override bid floor under a timeout, and a plain load of a given ad unit that uses the unit's
 * own floors. Both paths get an instance through the ad instance manager and return a ready
 * instance at once, skipping any new load. The on-device path reads the format's loaded ads from
 * the shared formatStates map. It checks the cooldown tracker before deciding and records a
 * cooldown attempt only after a Load decision passes the live mode check.
 */

    /**
     * Try to load a fullscreen ad for [adFormatType]. Picks the first mapping
     * entry whose ad unit is not already loaded.
     */
    private suspend fun loadOnDeviceSlot(
        plan: FormatStrategy.OnDevice,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int) -> Unit,
        trackCooldownSkip: (String, String, String, Double, List<String>, String, Int) -> Unit
    ): OnDeviceAttempt {
        // A format with no state counts as having nothing loaded, so the first high-CPM entry is
        // the candidate.
        val loaded = formatStates[adFormatType]?.loadedAds() ?: emptyList()
        val loadedUnitIds = loaded.mapTo(HashSet()) { it.adUnitId }
        val entries = plan.format.highCpmAdUnits

        // The first high-CPM entry not loaded yet; its index picks slot one or two.
        val index = entries.indexOfFirst { it.adUnitId !in loadedUnitIds }
        // An empty list, or one whose units are all loaded, ends here without calling the decider.
        if (index < 0) return OnDeviceAttempt.NoCandidate
        val adUnit = entries[index]
        // Example: entries [A, B] with A loaded gives index 1 and slot TWO; any index above zero
        // maps to TWO.
        val slot = if (index == 0) HighCpmSlot.ONE else HighCpmSlot.TWO

        // An entry in the cooldown group is skipped while the format is in cooldown.
        if (adUnit.inCooldownGroup && cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)) {
            GarsavanLogger.info(TAG, "Skipping on-device ${adUnit.adUnitId} due to cooldown")
            // The skip is reported with the unit, format name, request, load id and slot number,
            // and with the unit's bid floor, as no override floor is decided yet.
            trackCooldownSkip(
                adUnit.adUnitId,
                adFormatType.name,
                requestId,
                adUnit.bidFloor,
                loadedIds(loaded, adUnit.adUnitId),
                adLoadId,
                slot.number
            )
            // Attempted(null) differs from NoCandidate: a candidate existed but produced no ad
            // this time.
            return OnDeviceAttempt.Attempted(null)
        }

        // With no instance the attempt ends before the decider runs.
        val instance = instanceFor(adUnit, adFormatType) ?: return OnDeviceAttempt.Attempted(null)
        // The invalidation count is captured before any load and travels with the instance into
        // the result.
        val invalidationBaseline = instance.invalidationCount.value
        // A ready instance is returned as is, so no decision is made and no cooldown attempt is
        // recorded.
        if (instance.isReady) return OnDeviceAttempt.Attempted(LoadedAd(instance, invalidationBaseline))

        val request = FloorRequest(plan.model, adFormatType, slot, adUnit, adLoadId, plan.config)
        // Run the decider in a detached task and bound the wait with a timeout;
        // a late decision is still awaited unless the request gives up.
        val deferred = scope.async<FloorDecision> {
            try {
                floorDecider.decide(request)
            } catch (e: CancellationException) {
                // Rethrow if this task itself was cancelled.
                ensureActive()
                // A cancellation that did not come from this task, for example one thrown inside
                // the decider, becomes an INFERENCE_ERROR fallback like any other exception.
                FloorDecision.Fallback(OnDeviceFallbackReason.INFERENCE_ERROR, null, "decider threw: $e")
            } catch (e: Exception) {
                FloorDecision.Fallback(OnDeviceFallbackReason.INFERENCE_ERROR, null, "decider threw: $e")
            }
        }
        val decision: FloorDecision = try {
            // If the timeout expires, the code waits on without a bound unless
            // request.wait.giveUp() returns true. Giving up yields a TIMEOUT fallback carrying
            // request.wait.tensors.
            withTimeoutOrNull(decideTimeout) { deferred.await() }
                ?: if (!request.wait.giveUp()) deferred.await() else null
                ?: FloorDecision.Fallback(
                OnDeviceFallbackReason.TIMEOUT,
                request.wait.tensors,
                "no floor decision within $decideTimeout"
            )
        } finally {
            // Cancel the decider task once the decision is settled or abandoned.
            deferred.cancel()
        }

        if (decision is FloorDecision.Fallback) {
            // A fallback is reported against the plan's model, and the caller gets FellBack rather
            // than Attempted.
            strategyResolver.reportFallback(decision, plan.model)
            return OnDeviceAttempt.FellBack
        }

        // Re-check the live mode; a format switched to FallbackOnly meanwhile
        // is not loaded on-device.
        if (strategyResolver.resolve(adFormatType) == FormatStrategy.FallbackOnly) {
            return OnDeviceAttempt.Attempted(null)
        }
        // Only Fallback was excluded above, so any other decision type would fail this cast with
        // ClassCastException.
        decision as FloorDecision.Load
        // The attempt is recorded only for cooldown-group units that reach a load.
        if (adUnit.inCooldownGroup) cooldownTracker.recordCooldownAttempt(adFormatType)
        GarsavanLogger.info(
            TAG,
            "On-device slot ${slot.number} for $adFormatType: ${adUnit.adUnitId} (overrideBidFloor=${decision.overrideFloor})"
        )
        return OnDeviceAttempt.Attempted(
            forwardLoad(
                instance,
                invalidationBaseline,
                adUnit.bidFloor,
                decision.overrideFloor,
                decision.stamp,
                slot.number,
                adFormatType,
                adLoadId,
                requestId,
                trackAdSequentialCall
            )
        )
    }

    /**
     * Load a single ad unit and wait for it to resolve. Returns the ad at once
     * when it is already ready, `null` when no instance is available, and
     * otherwise the result of forwarding the load.
     */
    private suspend fun loadAdUnit(
        adUnit: AdUnit,
        requestSlot: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int) -> Unit
    ): LoadedAd? {
        // This path skips the cooldown check and the decider.
        val instance = instanceFor(adUnit, adFormatType) ?: return null
        val invalidationBaseline = instance.invalidationCount.value
        if (instance.isReady) return LoadedAd(instance, invalidationBaseline)
        // The unit's configured override floor is used with no stamp, and the caller's slot number
        // is passed on.
        return forwardLoad(
            instance,
            invalidationBaseline,
            adUnit.bidFloor,
            adUnit.overrideBidFloor,
            null,
            requestSlot,
            adFormatType,
            adLoadId,
            requestId,
            trackAdSequentialCall
        )
    }

    /**
     * A fullscreen instance for [adUnit] from the ad instance manager.
     */
    private fun instanceFor(adUnit: AdUnit, adFormatType: GarsavanAdFormatType): FullscreenAd? =
        adInstanceManager.createOrGetAdInstance(
            listOf(adUnit),
            adFormatType,
            adFormatType,
            "continuous"
        )?.first()

/*
 * Keeps ads loaded per ad format, with one fallback slot and a list of high-CPM slots tracked in a
 * FormatState for each format. forwardLoad stamps a FullscreenAd with this request's floor,
 * inference stamp, sibling unit ids and slot, then hands it to the AdInstanceManager. Only a fill
 * comes back as a LoadedAd, which records the ad's invalidation count at request time.
 * parkWhileLoaded then holds that slot until a show is signalled while this ad is no longer valid
 * and ready, or until this ad is invalidated. The companion derives the timeouts and builds each
 * format's ad unit slots from the in-session config or the publisher's unit id.
 */

    /** Hands [ad] to the AdInstanceManager and returns it as loaded when it fills. */
    private suspend fun forwardLoad(
        ad: FullscreenAd,
        invalidationBaseline: Int,
        bidFloor: Double,
        overrideBidFloor: Double?,
        inferenceStamp: InferenceStamp?,
        requestSlot: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int) -> Unit,
    ): LoadedAd? {
        // All stamps are set on the ad before startLoadingAd is called, so the load it starts
        // carries this request's values.
        ad.updateBidFloor(bidFloor = bidFloor, overrideBidFloor = overrideBidFloor)
        ad.inferenceStamp = inferenceStamp
        // For example, if the held ads are on units A, B and A and A is requested, the list
        // becomes [B].
        ad.loadedAdUnitIds = loadedIds(
            formatStates[adFormatType]?.loadedAds().orEmpty(),
            ad.adUnitId,
        )
        ad.requestSlot = requestSlot
        // The tracking callback is wrapped so that each call it receives is forwarded with this
        // request's slot as the extra last argument.
        val outcome = adInstanceManager.startLoadingAd(
            adFormatType = adFormatType,
            placementFormatType = adFormatType,
            ad = ad,
            isHoldout = false,
            adLoadId = adLoadId,
            requestId = requestId,
            trackAdSequentialCall = { loadedAd, type, isHoldout, errorMessage ->
                trackAdSequentialCall(loadedAd, type, isHoldout, errorMessage, requestSlot)
            },
        )
        // Only Filled yields a LoadedAd. NoFill and Ignored both give null, so the caller cannot
        // tell them apart here.
        return when (outcome) {
            LoadOutcome.Filled -> LoadedAd(ad, invalidationBaseline)
            LoadOutcome.NoFill,
            LoadOutcome.Ignored,
            -> null
        }
    }

    /** The distinct ad unit ids of [loaded], without [requestedAdUnitId]. */
    private fun loadedIds(loaded: List<FullscreenAd>, requestedAdUnitId: String): List<String> =
        loaded.map { it.adUnitId }.distinct() - requestedAdUnitId

    /**
     * Holds the slot until [loadedAd] is shown or invalidated. Another ad showing in between
     * does not release it while it is still valid and ready, so the wait re-arms.
     */
    private suspend fun parkWhileLoaded(loadedAd: LoadedAd, showSignal: ShowSignal) {
        awaitAdShownOrInvalidated(loadedAd, showSignal)
        // The loop ends once the count moves off the baseline or the ad stops being ready. For
        // example, with baseline 3 and a count still at 3 on a ready ad, the wait re-arms.
        while (
            loadedAd.ad.invalidationCount.value == loadedAd.invalidationBaseline &&
            loadedAd.ad.isReady
        ) {
            GarsavanLogger.info(
                TAG,
                "${loadedAd.ad.adUnitId} still loaded after another ad's show, keeping its slot",
            )
            awaitAdShownOrInvalidated(loadedAd, showSignal)
        }
    }

    /**
     * Waits until [showSignal] delivers a show wakeup or [loadedAd] is invalidated, whichever
     * comes first.
     */
    private suspend fun awaitAdShownOrInvalidated(loadedAd: LoadedAd, showSignal: ShowSignal) = coroutineScope {
        // shown emits null because ShowSignal is not told which ad was shown, so the identity
        // check never filters: every show wakeup counts, a show of this same ad included.
        val otherAdShown = async {
            showSignal.shown.first { it !== loadedAd.ad }
        }
        val ownAdInvalidated = async {
            // This completes as soon as the count differs from the baseline captured when the ad
            // filled.
            loadedAd.ad.invalidationCount.first { it != loadedAd.invalidationBaseline }
        }
        select {
            otherAdShown.onAwait {
                GarsavanLogger.info(TAG, "${loadedAd.ad.adUnitId} freed, another ad was shown")
            }
            ownAdInvalidated.onAwait {
                GarsavanLogger.info(TAG, "${loadedAd.ad.adUnitId} no longer loaded, retrying its slot")
            }
        }
        // Cancelling both children is required because coroutineScope waits for all its children,
        // so the losing waiter would otherwise keep this call suspended.
        otherAdShown.cancel()
        ownAdInvalidated.cancel()
        // the result is intentionally unused: the race only tells us which event came first.
        Unit
    }

    /** A loaded ad held in a high-CPM slot, with the number of shows seen. */
    private data class HeldAd(val loadedAd: LoadedAd, val showsSeen: Int) {
        val ad: FullscreenAd get() = loadedAd.ad

        /**
         * For example, a baseline of 2 and a current count of 3 means the ad was invalidated after
         * it filled.
         */
        val invalidated: Boolean
            get() = ad.invalidationCount.value != loadedAd.invalidationBaseline
    }

    /** The load state of one ad format. */
    private class FormatState(
        val adLoadIdRef: AtomicReference<String>,
        val fallbackJob: Job,
        val highCpmJob: Job,
        private val onLoadedSetChanged: () -> Unit,
    ) {
        /** The held fallback ad; setting a different ad reports a change of the loaded set. */
        @Volatile var loadedFallbackAd: FullscreenAd? = null
            set(value) {
                // Reassigning the same instance, or null over null, reports nothing.
                if (field === value) return
                field = value
                onLoadedSetChanged()
            }

        /** The held high-CPM ads; a change of the held ads reports a change of the loaded set. */
        @Volatile var highCpmSlots: List<HeldAd> = emptyList()
            set(value) {
                // Ads are compared by identity in order. Reordering the same ads counts as a
                // change, but replacing a HeldAd only to bump showsSeen does not.
                val changed = value.size != field.size ||
                    value.indices.any { value[it].ad !== field[it].ad }
                field = value
                if (changed) onLoadedSetChanged()
            }

        val slotEvents = MutableStateFlow(0)

        /** Whether the fallback has answered. */
        val fallbackAnswered = MutableStateFlow(false)

        /** The show signal of the fallback ad. */
        val fallbackShowSignal = ShowSignal()

        /** Every ad this format currently holds, without duplicates. */
        fun loadedAds(): List<FullscreenAd> = buildList {
            // The fallback comes first, then high-CPM ads, and duplicates are dropped by identity.
            // A fallback instance also held in a high-CPM slot therefore appears once.
            listOfNotNull(loadedFallbackAd).forEach { ad ->
                if (none { it === ad }) add(ad)
            }
            highCpmSlots.forEach { slot -> if (none { it === slot.ad }) add(slot.ad) }
        }
    }


/*
 * Helper types of the strategy. IdleBackoff waits out one backoff interval but returns early on a
 * new wakeup or an extra flow emission. The sealed result types describe what an on-device attempt
 * or a waterfall pass produced. LoadedAd ties an ad to the invalidation epoch of its source.
 * ShowSignal passes one show wakeup to a single waiter under its own lock.
 */

    /**
     * Idles the loading loop for the next backoff interval. The log message is written
     * only on entering the idle state; [exitIdle] resets the backoff.
     */
    inner class IdleBackoff(private val backoff: BackoffManager) {
        /**
         * Stays true across repeated idle calls until exitIdle, so the log line is written once
         * per idle stretch.
         */
        private var isIdle = false

        /**
         * With no flow given, only a wakeup count different from observedWakeupCount can end the
         * wait before the timeout.
         */
        suspend fun idle(logMessage: String, observedWakeupCount: Int, flow: Flow<Unit>? = null) {
            if (!isIdle) {
                GarsavanLogger.info(TAG, logMessage)
                isIdle = true
            }
            // Each call asks the backoff manager for a new interval. A timeout yields null and
            // simply returns; the merged flow only needs one value to end the wait.
            withTimeoutOrNull(backoff.getNextBackoffMillis()) {
                // Leave early on a new wakeup or when the given flow emits.
                merge(
                    flow ?: emptyFlow(),
                    wakeupUpdates.filter { it != observedWakeupCount }.map { },
                ).first()
            }
        }

        /**
         * Resets the backoff only after an idle stretch, so calling this while active leaves the
         * backoff state untouched.
         */
        fun exitIdle() {
            if (isIdle) {
                backoff.reset()
                isIdle = false
            }
        }
    }

    private sealed interface OnDeviceAttempt {
        /** Loading fell back instead of using an on-device candidate. */
        data object FellBack : OnDeviceAttempt

        /** There was no on-device candidate. */
        data object NoCandidate : OnDeviceAttempt

        /** An on-device load was attempted; [loadedAd] is null when it did not load. */
        data class Attempted(val loadedAd: LoadedAd?) : OnDeviceAttempt
    }

    private sealed interface WaterfallPass {
        /** A waterfall entry filled. */
        data class Filled(val loadedAd: LoadedAd) : WaterfallPass

        /** Entries were tried, nothing filled. */
        data object NoFill : WaterfallPass

        /** There was nothing to try. */
        data object NoCandidate : WaterfallPass
    }

    /** A loaded ad plus the invalidation epoch of the source it was loaded from. */
    data class LoadedAd(
        val ad: FullscreenAd,
        val invalidationBaseline: Int,
    )

    /**
     * Hands a show wakeup to the single registered waiter, or stocks it as pending
     * when nobody is waiting.
     */
    private class ShowSignal {
        /**
         * Several signals with no waiter collapse into this single flag, so the next await
         * consumes only one of them.
         */
        private var pending = false
        /**
         * Holds at most one continuation; registering a new one replaces the old one.
         */
        private var waiter: CancellableContinuation<Unit>? = null

        /**
         * Emits once per consumed show wakeup, stocked ones included. [signal] is not told which
         * ad was shown, so the value is null.
         */
        val shown: Flow<FullscreenAd?> = flow {
            while (true) {
                suspendCancellableCoroutine { continuation ->
                    if (await(continuation)) {
                        continuation.invokeOnCancellation { cancel(continuation) }
                    } else {
                        continuation.resume(Unit)
                    }
                }
                emit(null)
            }
        }

        fun signal() {
            val waiter: CancellableContinuation<Unit>?
            synchronized(this) {
                waiter = this.waiter
                this.waiter = null
                if (waiter == null) {
                    pending = true
                }
            }
            // The waiter is resumed after the lock is released, so resume never runs while this
            // object's monitor is held.
            waiter?.resume(Unit)
        }

        /**
         * Consumes a stocked wakeup or registers [continuation] as the waiter.
         * Returns true only when the caller must suspend.
         */
        fun await(continuation: CancellableContinuation<Unit>): Boolean {
            // A stocked wakeup is consumed and false is returned, so the caller goes on without
            // suspending.
            return synchronized(this) {
                if (pending) {
                    pending = false
                    false
                } else {
                    waiter = continuation
                    true
                }
            }
        }

        /**
         * Clears the slot while returning it, so the same continuation cannot be handed out twice.
         */
        fun takeWaiter(): CancellableContinuation<Unit>? {
            return synchronized(this) {
                waiter.also { waiter = null }
            }
        }

        /**
         * The identity check keeps a cancelled continuation from clearing a newer waiter that has
         * replaced it.
         */
        fun cancel(continuation: CancellableContinuation<Unit>) {
            synchronized(this) {
                if (waiter === continuation) {
                    waiter = null
                }
            }
        }
    }
}
