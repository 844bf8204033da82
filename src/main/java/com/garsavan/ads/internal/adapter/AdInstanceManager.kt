/*
 * Creates and loads the mediation ad instances of the fullscreen formats; AdInstanceManagerImpl
 * implements it for MAX and LevelPlay. The loading strategy, FullscreenAdapterImpl and the load
 * strategy selector go through it.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.strategy.AdUnitConfigConflict
import com.garsavan.internal.backend.model.LoadStrategyAdUnit

internal interface AdInstanceManager {

    /** Live interstitial instances by ad unit id. */
    val interstitialInstances: Map<String, FullscreenAd>

    /** Live rewarded instances by ad unit id. */
    val rewardedInstances: Map<String, FullscreenAd>

    /** Ad units whose live instance was created with a different fallback role. */
    fun adUnitConfigConflicts(adUnits: Map<GarsavanAdFormatType, List<AdUnit>>): List<AdUnitConfigConflict>

    /** The back-to-back and auto-retry flags of [adUnit] for the load strategy. */
    fun adUnitFlags(adFormatType: GarsavanAdFormatType, adUnit: AdUnit): LoadStrategyAdUnit

    fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)

    fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)

    /** The instances of [adUnits], created when missing; null when [adUnits] is empty. */
    fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String
    ): List<FullscreenAd>?

    /** A fresh id for one load. */
    fun newAdLoadId(): String

    /** Loads [ad] and reports the result to [trackAdSequentialCall] (errorMsg is null on a fill). */
    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, errorMsg: String?) -> Unit
    ): LoadOutcome

    /** History record ids of the ready instances. */
    fun availableHistoryRecordIds(): Set<String>
}
