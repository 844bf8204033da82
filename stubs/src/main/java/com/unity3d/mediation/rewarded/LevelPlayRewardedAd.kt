// Stand-in for LevelPlay's rewarded ad (com.unity3d.mediation.rewarded), which no registry here
// serves: loads fill on the main looper (a refused ad unit reports no fill) and a show runs
// displayed, impression, rewarded and closed callbacks.
package com.unity3d.mediation.rewarded

import android.app.Activity
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.StandInFullscreen

/**
 * The config is stored but never read, so its bid floor does not change loads here.
 */
class LevelPlayRewardedAd(val adUnitId: String, val config: Config? = null) {
    private val core = StandInFullscreen(adUnitId, "REWARDED")
    private var listener: LevelPlayRewardedAdListener? = null

    fun isAdReady(): Boolean = core.isReady

    fun setListener(listener: LevelPlayRewardedAdListener?) { this.listener = listener }

    fun loadAd() = core.load({ listener?.onAdLoaded(it) }, { listener?.onAdLoadFailed(it) })

    fun showAd(activity: Activity, placementName: String? = null) = core.show(
        activity, placementName,
        failed = { error, info -> listener?.onAdDisplayFailed(error, info) },
        closed = { info -> listener?.onAdRewarded(LevelPlayReward(), info); listener?.onAdClosed(info) },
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

/**
 * Empty here, while LevelPlay's reward carries a name and an amount.
 */
class LevelPlayReward

interface LevelPlayRewardedAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {}
    fun onAdClicked(adInfo: LevelPlayAdInfo) {}
    fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo) {}
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {}
}
