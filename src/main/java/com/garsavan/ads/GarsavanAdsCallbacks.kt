package com.garsavan.ads

/** Result of a fullscreen load. */
interface GarsavanAdsLoadCallback {
    fun onAdLoadSuccess(garsavanAd: GarsavanAd)
    fun onAdLoadFailed(garsavanAdError: GarsavanAdError)
}

/** Events of a fullscreen show; onAdHidden or onAdShowFailed ends it. */
interface GarsavanAdsShowCallback {
    fun onAdShowSuccess(garsavanAd: GarsavanAd)
    fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError)
    fun onAdClicked(garsavanAd: GarsavanAd)
    fun onAdRevenuePaid(garsavanAd: GarsavanAd)
    fun onAdHidden(garsavanAd: GarsavanAd)
    /** Called for rewarded shows only. */
    fun onAdRewarded(garsavanAd: GarsavanAd) {}
}

/** Events of a banner or MREC view. */
interface GarsavanAdsAdViewCallback {
    fun onAdLoadSuccess(garsavanAd: GarsavanAd)
    fun onAdLoadFailed(garsavanAdError: GarsavanAdError)
    fun onAdClicked(garsavanAd: GarsavanAd)
    fun onAdRevenuePaid(garsavanAd: GarsavanAd)
}

/** Told when the mediator replaced an expired loaded ad with a freshly loaded one. */
fun interface GarsavanAdsExpirationCallback {
    fun onExpiredAdReloaded(expiredAd: GarsavanAd, newAd: GarsavanAd)
}
