// Stand-in for com.applovin.mediation.ads.MaxInterstitialAd (no registry serves the AppLovin SDK): loads
// fill on the main looper (a refused ad unit reports no fill) and a show runs the display, revenue,
// reward and hidden callbacks.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxAdListener

class MaxInterstitialAd(val adUnitId: String, context: Context) {
    private val core = StandInFullscreen(adUnitId, MaxAdFormat.INTERSTITIAL)

    val isReady: Boolean get() = core.isReady

    fun setListener(listener: MaxAdListener?) { core.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener?) { core.revenueListener = listener }
    fun setExpirationListener(listener: MaxAdExpirationListener?) { core.expirationListener = listener }
    fun setAdReviewListener(listener: MaxAdReviewListener?) { core.reviewListener = listener }
    fun setExtraParameter(key: String, value: String?) = core.setExtraParameter(key, value)
    fun setLocalExtraParameter(key: String, value: Any?) = core.setLocalExtraParameter(key, value)
    fun loadAd() = core.loadAd()
    fun showAd(placement: String?, customData: String?, activity: Activity?) = core.showAd(placement)

}
