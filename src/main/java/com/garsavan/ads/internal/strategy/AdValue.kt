/*
 * Ranks loaded fullscreen ads by a CPM-scale value, which is either the reported revenue times
 * 1000 or, for Facebook or Meta networks with the correction on, a multiple of the ad's floor.
 * Every pick goes through best, which scores each ad once and takes the top entry under ORDER.
 * Ties fall to the higher floor and then to the alphabetically smaller adUnitId. pickWithSwap
 * weighs the best rewarded ad against the best interstitial using the rewarded swap multiplier.
 */
package com.garsavan.ads.internal.strategy

import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.model.AdUnit
import kotlin.math.abs

/**
 * The value model used to rank loaded ads against each other.
 */

internal object AdValue {

    /** CPM ↔ per-impression revenue: cpm = revenue * 1000. */
    private const val CPM_PER_IMPRESSION = 1000.0

    /**
     * The value of an ad used to compare candidates, as a CPM. Facebook ads are valued at the configured multiplier of the
     * ad's floor when [Settings.facebookCorrectionEnabled] is on; everything else uses the reported revenue as a CPM.
     *
     * [settings] may be null, in which case the reported revenue is always used.
     */
    fun of(ad: FullscreenAd, settings: Settings?): Double {
        // Without settings no correction can apply, so a Facebook ad is also valued by its revenue
        // here.
        if (settings == null) return revenueCpm(ad.revenue)

        val applies = settings.facebookCorrectionEnabled && isFacebook(ad.networkName)
        if (!applies) return revenueCpm(ad.revenue)

        val floor = floor(ad)

        // For example, a multiplier of 1.2 and a floor of 2.5 give 3.0. A zero floor makes the ad
        // worth zero whatever its revenue.
        return settings.facebookCorrectionMultiplier * floor
    }

    /**
     * The comparison floor of a loaded ad: the override wins over the bid floor, and an invalid floor is zero.
     */
    fun floor(ad: FullscreenAd): Double = orZero(ad.overrideBidFloor ?: ad.bidFloor)

    /**
     * The comparison floor of a config unit, computed the same way as for a loaded ad.
     */
    fun floor(adUnit: AdUnit): Double = orZero(adUnit.overrideBidFloor ?: adUnit.bidFloor)

    /**
     * Collapses any non-finite or non-positive value to zero.
     */
    private fun orZero(value: Double): Double = if (abs(value).isFinite() && value > 0.0) value else 0.0

    /**
     * The best [of] among [ads], or null when there are none.
     */
    fun bestValue(ads: List<FullscreenAd>, settings: Settings?): Double? = best(ads, settings)?.value

    /** Highest [of], ties: higher floor then adUnitId. */
    fun pick(ready: List<FullscreenAd>, settings: Settings?): FullscreenAd? =
        best(ready, settings)?.ad

    /**
     * Picks between the best rewarded and the best interstitial: the interstitial wins only if its value exceeds the
     * rewarded swap multiplier times the rewarded value.
     */
    fun pickWithSwap(
        rewarded: List<FullscreenAd>,
        interstitials: List<FullscreenAd>,
        settings: Settings?,
    ): FullscreenAd? {
        val rv = best(rewarded, settings)
        val inter = best(interstitials, settings)
        if (inter == null) return rv?.ad
        if (rv == null) return inter.ad

        // A missing setting falls back to 1.0, which turns this into a plain value comparison.
        val multiplier = settings?.rewarded?.swapRvInterMultiplier ?: 1.0

        // The comparison is strict, so a tie keeps the rewarded ad. For example, with a multiplier
        // of 1.5 and a rewarded value of 4.0, the interstitial must exceed 6.0.
        return if (inter.value > multiplier * rv.value) inter.ad else rv.ad
    }

    /** Whether the network name looks like Facebook or Meta. */

    fun isFacebook(networkName: String?): Boolean {
        if (networkName == null) return false

        val lower = networkName.lowercase()

        // The check ignores case, matching "facebook" anywhere in the name but "meta" only as a
        // prefix.
        return lower.contains("facebook") || lower.startsWith("meta")
    }

    private class Scored(val ad: FullscreenAd, val value: Double, val floor: Double)

    /**
     * A descending comparator makes minWithOrNull return the highest-value ad. The result is null
     * only for an empty list.
     */
    private fun best(ads: List<FullscreenAd>, settings: Settings?): Scored? =
        ads.map { ad -> Scored(ad, of(ad, settings), floor(ad)) }
            .minWithOrNull(ORDER)

    /**
     * Sorting by adUnitId last makes the pick deterministic when value and floor are equal.
     */
    private val ORDER: Comparator<Scored> =
        compareByDescending<Scored> { it.value }
            .thenByDescending { it.floor }
            .thenBy { it.ad.adUnitId }

    /** Null/negative/non-finite revenue reads as no value rather than poisoning the comparison. */
    private fun revenueCpm(revenue: Double?): Double {
        // For example, a revenue of 0.002 gives a CPM of 2.0.
        val valid = revenue?.takeIf { it.isFinite() && it > 0.0 } ?: return 0.0

        return valid * CPM_PER_IMPRESSION
    }
}
