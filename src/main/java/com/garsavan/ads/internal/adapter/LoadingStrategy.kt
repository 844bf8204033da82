/*
 * How fullscreen ads are kept loaded per format: FullscreenAdapterImpl starts loading for a format,
 * waits for or reads a loaded ad, and reports shows; ContinuousLoadingStrategy implements it.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal

internal interface LoadingStrategy {

    /**
     * Starts loading for [adFormatType], or only records [publisherAdUnitId] when loading already
     * runs. The callbacks report each load (the error message is null on a fill) and each load
     * skipped for cooldown.
     */
    fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (adInstance: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isHoldout: Boolean, errorMessage: String?, workflowStep: Int) -> Unit,
        trackCooldownSkip: (demandAdUnitId: String, adFormat: String, requestId: String, floor: Double, seenDemands: List<String>, adLoadId: String, workflowStep: Int) -> Unit,
    )

    fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean

    /** A ready ad of the format, or null when none is ready or loading is not running. */
    fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd?

    /** Suspends until an ad of the format is ready; throws when loading was not started. */
    suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd

    /** Reports that an ad of the format was shown, so the held slots are recalculated. */
    fun onAdShown(adFormatType: GarsavanAdFormatType)

    fun stopLoading(adFormatType: GarsavanAdFormatType)

    fun stopAll()
}
