/*
 * The fullscreen ad facade the loaders and the ads API use: readiness, show, parameters, trial
 * and holdout loads and show notification. Failures of a holdout load are reported through the
 * exceptions declared here.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit

internal interface FullscreenAdapter {
    /** With a null [adUnitId], whether any ad of the format is ready. */
    fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean

    fun show(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?
    ): ShowStart

    fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)
    fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)

    /** Starts strategy loading for the format and suspends until an ad of it is loaded. */
    suspend fun loadTrial(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int?) -> Unit,
        trackCooldownSkip: (String, String, String, Double, List<String>, String, Int?) -> Unit
    ): FullscreenAd

    /** Loads exactly [adUnit]. */
    suspend fun loadHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int?) -> Unit
    ): Result<GarsavanAdInternal>

    /** Tells the loading strategy that an ad of the format was shown or consumed. */
    fun notifyShown(adFormatType: GarsavanAdFormatType)

    /** A load that failed with the mediator's own error. */
    class AdLoadFailedException(val error: GarsavanAdError) : Exception(error.message)

    companion object {
        val noAdAvailableException: Exception = Exception("No ad available")
        val loadIgnoredException: Exception = Exception("Load ignored: an ad from this unit is showing")
    }
}
