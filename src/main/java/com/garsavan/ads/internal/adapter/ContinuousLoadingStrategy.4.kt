/*
 * Loads ads for one format by walking a waterfall of ad units in order and stopping at the first
 * unit that fills. Before each step it re-resolves the format's strategy, prunes the high CPM
 * slots held in the shared FormatState, and applies the candidate rules and cooldown tracker. Held
 * slots are freed when their ad is invalidated, or when a slot event has happened and the ad is no
 * longer ready. A waiting helper suspends until the slot event count or the wakeup count changes.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.ads.internal.strategy.CandidateRules
import com.garsavan.ads.internal.strategy.InSessionFormat
import com.garsavan.ads.internal.strategy.Settings
import com.garsavan.internal.ondevice.strategy.FormatStrategy
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

private const val TAG = "ContinuousLoadingStrategy"

/**
 * wakeupUpdates is treated as a counter: callers pass the last count they saw, and only a
 * different value wakes them.
 */
internal class ContinuousLoadingStrategy(
    private val strategyResolver: LoadStrategyResolver,
    private val cooldownTracker: CooldownTracker,
    private val wakeupUpdates: Flow<Int>,
) : LoadingStrategy {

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
        settings: Settings,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        requestId: String?,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int) -> Unit,
        trackCooldownSkip: (String, String, String?, Double?, List<String>, String, Int) -> Unit,
    ): WaterfallPass {
        // A cooldown skip also sets this, so a pass whose only eligible unit sat in cooldown ends
        // as NoFill, not NoCandidate.
        var attempted = false

        for ((position, unit) in adUnits.withIndex()) {
            // Resolved on every step rather than once, so a strategy switch takes effect before
            // the next unit is tried.
            val pathCurrent = strategyResolver.resolve(adFormatType)
            if (pathCurrent == FormatStrategy.FallbackOnly) return WaterfallPass.NoFill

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
                        unit.overrideBidFloor,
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
                    unit = unit,
                    slotCount = heldBeforeStep.size + 1,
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
}
