/*
 * Loads fullscreen ads for one format in two ways: an on-device slot, where a floor decider picks
 * an override bid floor under a timeout, and a plain load of a given ad unit that uses the unit's
 * own floors. Both paths get an instance through the ad instance manager and return a ready
 * instance at once, skipping any new load. The on-device path reads the format's loaded ads from
 * the shared formatStates map. It checks the cooldown tracker before deciding and records a
 * cooldown attempt only after a Load decision passes the live mode check.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.ondevice.strategy.FloorDecider
import com.garsavan.internal.ondevice.strategy.FloorDecision
import com.garsavan.internal.ondevice.strategy.FloorRequest
import com.garsavan.internal.ondevice.strategy.FormatStrategy
import com.garsavan.internal.ondevice.strategy.HighCpmSlot
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason
import com.garsavan.internal.util.GarsavanLogger
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * formatStates is shared by format type and is only read here, to find which ad units already hold
 * a loaded ad.
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val strategyResolver: LoadStrategyResolver,
    private val floorDecider: FloorDecider,
    private val decideTimeout: Duration,
    private val cooldownTracker: CooldownTracker,
    private val formatStates: ConcurrentHashMap<GarsavanAdFormatType, FormatState>
) : LoadingStrategy {

    private companion object {
        const val TAG = "ContinuousLoadingStrategy"
    }

    // MARK: - Loading helpers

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
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String, Int) -> Unit,
        trackCooldownSkip: (String, String, String, Double?, List<String>, String, Int) -> Unit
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
            // and with null for the numeric argument.
            trackCooldownSkip(
                adUnit.adUnitId,
                adFormatType.name,
                requestId,
                null,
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
        val instanceCount = instance.invalidationCount.value
        // A ready instance is returned as is, so no decision is made and no cooldown attempt is
        // recorded.
        if (instance.isReady) return OnDeviceAttempt.Attempted(LoadedAd(instance, instanceCount))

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
                instanceCount,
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
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String, Int) -> Unit
    ): LoadedAd? {
        // This path skips the cooldown check and the decider.
        val instance = instanceFor(adUnit, adFormatType) ?: return null
        val instanceCount = instance.invalidationCount.value
        if (instance.isReady) return LoadedAd(instance, instanceCount)
        // The unit's configured override floor is used with no stamp, and the caller's slot number
        // is passed on.
        return forwardLoad(
            instance,
            instanceCount,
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

}
