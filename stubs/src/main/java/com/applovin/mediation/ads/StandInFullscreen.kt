// Stand-in internals of the MAX full-screen ads (no registry serves the AppLovin SDK): one loaded ad
// at a time; showAd uses the ad up at once, then on the main looper runs displayed, clicked (when
// AppLovinStandIn.clickOnShow), review and revenue callbacks, and after AppLovinStandIn.showMillis
// on screen the reward (rewarded only) and hidden ones. With AppLovinStandIn.expiryMillis set, a
// loaded ad left unshown that long expires: the unit loads again (a refused unit stays unfilled and
// reports nothing) and the expiration listener gets the expired ad and the new one.
package com.applovin.mediation.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.StandInLoader
import com.applovin.mediation.StandInMaxAd
import com.applovin.mediation.StandInMaxError
import com.applovin.mediation.StandInMaxReward
import com.applovin.sdk.AppLovinStandIn

internal class StandInFullscreen(val adUnitId: String, private val format: MaxAdFormat) {
    @Volatile var listener: MaxAdListener? = null
    @Volatile var revenueListener: MaxAdRevenueListener? = null
    @Volatile var expirationListener: MaxAdExpirationListener? = null
    @Volatile var reviewListener: MaxAdReviewListener? = null
    val extraParameters = java.util.concurrent.ConcurrentHashMap<String, String>()
    val localExtraParameters = java.util.concurrent.ConcurrentHashMap<String, Any>()

    @Volatile private var loaded: MaxAd? = null

    val isReady: Boolean get() = loaded != null

    fun setExtraParameter(key: String, value: String?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        if (value == null) localExtraParameters.remove(key) else localExtraParameters[key] = value
    }

    fun loadAd() = StandInLoader.load(
        adUnitId, format,
        onLoaded = { ad -> loaded = ad; expireLater(ad); listener?.onAdLoaded(ad) },
        onFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) },
    )

    private fun expireLater(ad: MaxAd) {
        val validMillis = AppLovinStandIn.expiryMillis
        if (validMillis <= 0) return
        StandInLoader.main.postDelayed({
            if (loaded !== ad) return@postDelayed
            loaded = null
            StandInLoader.load(
                adUnitId, format,
                onLoaded = { fresh -> loaded = fresh; expireLater(fresh); expirationListener?.onExpiredAdReloaded(ad, fresh) },
                onFailed = {},
            )
        }, validMillis)
    }

    fun showAd(placement: String?) {
        val ad = loaded
        loaded = null
        StandInLoader.main.post {
            val l = listener
            if (ad == null) {
                l?.onAdDisplayFailed(
                    StandInMaxAd(adUnitId, format, 0.0, "", 0, placement, creativeId = null, waterfall = null),
                    StandInMaxError(StandInLoader.AD_NOT_READY, "Ad not ready"),
                )
                return@post
            }
            val shown = (ad as StandInMaxAd).copy(placement = placement)
            l?.onAdDisplayed(shown)
            if (AppLovinStandIn.clickOnShow) l?.onAdClicked(shown)
            shown.creativeId?.let { reviewListener?.onCreativeIdGenerated(it, shown) }
            revenueListener?.onAdRevenuePaid(shown)
            StandInLoader.main.postDelayed({
                if (l is MaxRewardedAdListener) l.onUserRewarded(shown, StandInMaxReward)
                l?.onAdHidden(shown)
            }, AppLovinStandIn.showMillis)
        }
    }
}
