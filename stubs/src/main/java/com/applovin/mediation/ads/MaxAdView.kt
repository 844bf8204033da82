// Stand-in for com.applovin.mediation.ads.MaxAdView, the MAX banner/MREC view (no registry serves
// the AppLovin SDK): loadAd fills on the main looper (a refused ad unit reports no fill), every
// fill is shown at once and pays revenue, and while auto-refresh is on the view loads again every
// AppLovinStandIn.refreshMillis.
package com.applovin.mediation.ads

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.StandInLoader
import com.applovin.mediation.StandInMaxAd
import com.applovin.sdk.AppLovinStandIn

class MaxAdView(val adUnitId: String, val adFormat: MaxAdFormat, context: Context) : FrameLayout(context) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var reviewListener: MaxAdReviewListener? = null
    private var autoRefresh = true
    private var destroyed = false
    private val refresh = Runnable { loadAd() }

    var placement: String? = null
    var customData: String? = null
    /**
     * This stub only stores extra and local extra parameters and never reads them. The real
     * MaxAdView sends them with its ad requests, for example adaptive_banner.
     */
    private val extraParameters = mutableMapOf<String, String>()
    private val localExtraParameters = mutableMapOf<String, Any>()

    fun setListener(listener: MaxAdListener?) { this.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener?) { revenueListener = listener }
    fun setAdReviewListener(listener: MaxAdReviewListener?) { reviewListener = listener }

    fun setExtraParameter(key: String, value: String?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        if (value == null) localExtraParameters.remove(key) else localExtraParameters[key] = value
    }

    fun loadAd() {
        if (destroyed) return
        StandInLoader.main.removeCallbacks(refresh)
        StandInLoader.load(
            adUnitId, adFormat,
            onLoaded = { ad ->
                if (!destroyed) {
                    val shown = (ad as StandInMaxAd).copy(placement = placement)
                    listener?.onAdLoaded(shown)
                    listener?.onAdDisplayed(shown)
                    shown.creativeId?.let { reviewListener?.onCreativeIdGenerated(it, shown) }
                    revenueListener?.onAdRevenuePaid(shown)
                    scheduleRefresh()
                }
            },
            onFailed = { error ->
                if (!destroyed) {
                    listener?.onAdLoadFailed(adUnitId, error)
                    scheduleRefresh()
                }
            },
        )
    }

    fun startAutoRefresh() {
        autoRefresh = true
        scheduleRefresh()
    }

    fun stopAutoRefresh() {
        autoRefresh = false
        StandInLoader.main.removeCallbacks(refresh)
    }

    fun destroy() {
        destroyed = true
        StandInLoader.main.removeCallbacks(refresh)
        listener = null
        revenueListener = null
    }

    private fun scheduleRefresh() {
        StandInLoader.main.removeCallbacks(refresh)
        // The refresh runs on a fixed client timer here. In the real SDK, the refresh interval
        // comes from the ad unit's server settings.
        if (autoRefresh && !destroyed) StandInLoader.main.postDelayed(refresh, AppLovinStandIn.refreshMillis)
    }
}
