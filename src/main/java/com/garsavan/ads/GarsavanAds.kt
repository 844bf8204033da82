package com.garsavan.ads

import android.app.Activity
import com.garsavan.ads.mediation.GarsavanApplovinFunctions

/**
 * The ad API, from GarsavanSdk.ads. Trial users get the SDK's choice of ad for a format whatever
 * unit id they pass; holdout users get the unit they ask for.
 */
interface GarsavanAds {
    val Max: GarsavanApplovinFunctions

    fun createBannerAdView(adUnitId: String): GarsavanAdView
    fun createMrecAdView(adUnitId: String): GarsavanAdView

    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)
    fun showInterstitial(activity: Activity, adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun isInterstitialReady(adUnitId: String): Boolean
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?)
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?)
    fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?)

    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)
    fun showRewarded(activity: Activity, adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun isRewardedReady(adUnitId: String): Boolean
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?)
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?)
    fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?)

    companion object {
        /** Thread that onAdRevenuePaid runs on; read at each revenue event. */
        @Volatile
        var revenueCallbackDelivery: CallbackDelivery = CallbackDelivery.MAIN_THREAD
    }
}

