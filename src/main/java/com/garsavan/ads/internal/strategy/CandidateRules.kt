/*
 * Decides whether a config unit may join the loaded ads and returns the exclusion reason, or null
 * when the unit is allowed. The slot floor scales the best loaded value taken from AdValue.
 */
package com.garsavan.ads.internal.strategy

import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.model.AdUnit

/** Whether a unit may be loaded next to the already loaded ads: never a duplicate of one, and never with a floor that is not above the slot floor multiplier times the best loaded value. */
internal object CandidateRules {

    enum class Exclusion { DUPLICATE, BELOW_FLOOR }

    fun exclusion(
        unit: AdUnit,
        loaded: List<FullscreenAd>,
        format: InSessionFormat?,
        settings: Settings?,
    ): Exclusion? {
        if (loaded.any { it.adUnitId == unit.adUnitId }) return Exclusion.DUPLICATE

        if (loaded.isEmpty()) return null

        val multiplier = when (loaded.size) {
            1 -> format?.slotFloorMultiplierOneLoaded
            else -> format?.slotFloorMultiplierTwoLoaded
        } ?: 0.0

        // A missing or zero multiplier turns the floor check off.
        if (multiplier <= 0) return null

        val best = AdValue.bestValue(loaded, settings) ?: return null

        // For example, with a multiplier of 0.8 and a best value of 5.0, a floor of exactly 4.0 is
        // still excluded.
        if (!(AdValue.floor(unit) > multiplier * best)) return Exclusion.BELOW_FLOOR

        return null
    }
}
