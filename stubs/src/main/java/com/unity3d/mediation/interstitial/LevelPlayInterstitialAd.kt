// Stand-in for LevelPlay's interstitial ad (com.unity3d.mediation.interstitial), which no registry
// here serves: loads fill on the main looper (a refused ad unit reports no fill) and a show runs
// displayed, impression and closed callbacks.
package com.unity3d.mediation.interstitial

import android.app.Activity
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.StandInFullscreen

/**
 * The config is kept but never read, so a bid floor set on it has no effect on loads here, whereas
 * LevelPlay applies it to the auction.
 */
class LevelPlayInterstitialAd(val adUnitId: String, val config: Config? = null) {
    private val core = StandInFullscreen(adUnitId, "INTERSTITIAL")
    private var listener: LevelPlayInterstitialAdListener? = null

    val isAdReady: Boolean get() = core.isReady

    fun setListener(listener: LevelPlayInterstitialAdListener?) { this.listener = listener }

    fun loadAd() = core.load({ listener?.onAdLoaded(it) }, { listener?.onAdLoadFailed(it) })

    fun showAd(activity: Activity, placementName: String? = null) = core.show(
        activity, placementName,
        failed = { error, info -> listener?.onAdDisplayFailed(error, info) },
        closed = { listener?.onAdClosed(it) },
    ) { info ->
        listener?.onAdDisplayed(info)
        LevelPlay.reportImpression(info)
    }

    class Config private constructor(val bidFloor: Double?) {
        class Builder {
            private var bidFloor: Double? = null
            fun setBidFloor(bidFloor: Double) = apply { this.bidFloor = bidFloor }
            fun build() = Config(bidFloor)
        }
    }
}

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {}
    fun onAdClicked(adInfo: LevelPlayAdInfo) {}
    fun onAdClosed(adInfo: LevelPlayAdInfo) {}
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {}
}
