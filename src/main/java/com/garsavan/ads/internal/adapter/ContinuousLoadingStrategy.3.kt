/*
 * Keeps the high CPM ad slots of each ad format filled from a loop that runs until its scope is
 * cancelled or that format's state is removed. Each pass waits for the network and takes fresh
 * readings: the format's shared state, the stored strategy and the resolved load strategy. The
 * pass then idles, waits for the first fallback response, waits while the slots are full, or loads
 * through the on-device path or the waterfall. A loaded ad is appended to the format's held slots
 * and resets the backoff and the cooldown. A pass that loads nothing backs off, but a slot event
 * can cut that wait short.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.strategy.FormatStrategy
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The loop treats any value of wakeupUpdates that differs from the count read at the start of a
 * pass as a wake-up.
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
    private val strategyResolver: LoadStrategyResolver,
    private val cooldownTracker: CooldownTracker,
    internal val wakeupUpdates: Flow<Int>,
) : LoadingStrategy {
    /**
     * Shared per-format state read by the loop on every pass; once a format's entry is removed,
     * that format's loop returns at its next pass.
     */
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()
    /**
     * Publisher ad unit id per format, combined with the in-session block by slotsFor to pick the
     * ad unit and the high CPM ad units.
     */
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    /**
     * Keeps the high CPM slots of [adFormatType] filled while the scope is active: waits for
     * connectivity, reads the held slots and the strategy, then loads on-device or through the
     * waterfall, and idles or backs off when nothing can be loaded.
     */
    private suspend fun runHighCpmLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String, Int) -> Unit,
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

                val strategy = configRepository.getStrategy()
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
                            "ContinuousLoadingStrategy",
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
                        "ContinuousLoadingStrategy",
                        "High CPM ad loaded for $adFormatType: $adUnitId ($floor), ${slots.size} slot(s) held"
                    )
                } else {
                    // Nothing held: back off, but wake up early on a slot event.
                    val nextBackoffMillis = backoffManager.nextBackoffMillis
                    GarsavanLogger.info(
                        "ContinuousLoadingStrategy",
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
                    "ContinuousLoadingStrategy",
                    "Unexpected error in high CPM loop for $adFormatType: ${e.message}",
                    e,
                )
                // Waits out the current backoff before the next pass, so a pass that keeps failing
                // does not spin.
                delay(backoffManager.nextBackoffMillis)
            }
        }
    }
}
