/*
 * Holds strategy settings and maps an ad format to its cooldown and low-CPM show percentage,
 * reading interstitial and rewarded values from their own sections.
 */
package com.garsavan.ads.internal.strategy

import com.garsavan.ads.GarsavanAdFormatType

/**
 * Per-format strategy settings, with an optional Facebook value correction.
 */
data class Settings(
    val facebookCorrectionEnabled: Boolean,
    /** Multiplier applied to a Facebook ad's floor when the correction is enabled. */
    val facebookCorrectionMultiplier: Double,
    val interstitial: FormatSettings,
    val rewarded: RewardedSettings,
) {

    /**
     * Any format other than INTER or REWARD gets a fixed 20-second cooldown.
     */
    fun cooldownSeconds(format: GarsavanAdFormatType): Int = when (format) {
        GarsavanAdFormatType.INTER -> interstitial.cooldownSeconds
        GarsavanAdFormatType.REWARD -> rewarded.cooldownSeconds
        else -> 20
    }

    /**
     * Other formats have no section of their own and get 0.0.
     */
    fun lowCpmShowPercentage(format: GarsavanAdFormatType): Double = when (format) {
        GarsavanAdFormatType.INTER -> interstitial.lowCpmShowPercentage
        GarsavanAdFormatType.REWARD -> rewarded.lowCpmShowPercentage
        else -> 0.0
    }

    companion object {
        const val DEFAULT_FACEBOOK_CORRECTION_MULTIPLIER = 1.0
    }
}
