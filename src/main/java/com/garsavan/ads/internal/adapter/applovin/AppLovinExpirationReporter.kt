/*
 * Passes MAX's expired-ad replacements to the app's expiration callbacks, one per fullscreen
 * format, on the main thread. Only MAX replaces expired ads, so only MAX mediation builds one.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.os.Handler
import android.os.Looper
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.internal.util.GarsavanLogger

/** [isHoldout] is read for each replacement and logged with it. */
class AppLovinExpirationReporter(private val isHoldout: () -> Boolean) {
    @Volatile
    private var interstitialCallback: GarsavanAdsExpirationCallback? = null

    @Volatile
    private var rewardedCallback: GarsavanAdsExpirationCallback? = null

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Replaces the interstitial callback; null stops the reports. */
    fun setInterstitialCallback(callback: GarsavanAdsExpirationCallback?) {
        interstitialCallback = callback
    }

    /** Replaces the rewarded callback; null stops the reports. */
    fun setRewardedCallback(callback: GarsavanAdsExpirationCallback?) {
        rewardedCallback = callback
    }

    /** Tells the callback of [adFormatType] that [expiredAd] was replaced by [newAd]; other formats are ignored. */
    fun report(adFormatType: GarsavanAdFormatType, expiredAd: GarsavanAd, newAd: GarsavanAd) {
        val callback = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialCallback
            GarsavanAdFormatType.REWARD -> rewardedCallback
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> null
        }
        GarsavanLogger.info(
            TAG,
            "Expired $adFormatType ad reloaded for ${newAd.adUnitId} (holdout=${isHoldout()}, " +
                "callback ${if (callback != null) "set" else "not set"})",
        )
        callback ?: return
        mainHandler.post { callback.onExpiredAdReloaded(expiredAd, newAd) }
    }

    private companion object {
        const val TAG = "AppLovinExpirationReporter"
    }
}
