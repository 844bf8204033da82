// Stand-in for the AppLovin MAX mediation types (com.applovin.mediation), which no registry here
// serves: the ad, error, reward, waterfall and format values and the listener interfaces the
// project implements or reads.
package com.applovin.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdkUtils
import kotlin.math.roundToInt

interface MaxAd {
    val adUnitId: String
    val format: MaxAdFormat
    val revenue: Double
    val revenuePrecision: String
    val networkName: String
    val networkPlacement: String
    val placement: String?
    val creativeId: String?
    val dspName: String?
    val requestLatencyMillis: Long
    val waterfall: MaxAdWaterfallInfo?
}

interface MaxError {
    val code: Int
    val message: String
    val requestLatencyMillis: Long
}

interface MaxReward

/** The mediation waterfall that produced a load: its name, test name and latency. */
interface MaxAdWaterfallInfo {
    val name: String
    val testName: String
    val latencyMillis: Long
}

class MaxAdFormat private constructor(val label: String, val size: AppLovinSdkUtils.Size) {
    /** Banner heights grow with the width (50 dp at 320 dp, 90 dp from 576 dp on); other formats keep their size. */
    fun getAdaptiveSize(widthDp: Int, context: Context): AppLovinSdkUtils.Size =
        if (this === BANNER) AppLovinSdkUtils.Size(widthDp, (widthDp * 50 / 320.0).roundToInt().coerceIn(50, 90)) else size

    override fun toString(): String = label

    companion object {
        @JvmField val BANNER = MaxAdFormat("BANNER", AppLovinSdkUtils.Size(320, 50))
        @JvmField val MREC = MaxAdFormat("MREC", AppLovinSdkUtils.Size(300, 250))
        @JvmField val INTERSTITIAL = MaxAdFormat("INTER", AppLovinSdkUtils.Size(-1, -1))
        @JvmField val REWARDED = MaxAdFormat("REWARDED", AppLovinSdkUtils.Size(-1, -1))
    }
}

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
    fun onAdClicked(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}

/** Called when the SDK replaces an expired loaded ad with a freshly loaded one. */
fun interface MaxAdExpirationListener {
    fun onExpiredAdReloaded(expiredAd: MaxAd, newAd: MaxAd)
}

/** Called with the creative id the ad review service assigns to a displayed ad. */
fun interface MaxAdReviewListener {
    fun onCreativeIdGenerated(creativeId: String, ad: MaxAd)
}
