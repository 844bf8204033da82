/*
 * A banner or MREC view on AppLovin MAX: wraps one MaxAdView, gives every fill its own load id,
 * and turns MAX's callbacks into the app's view callbacks and the SDK's click and revenue events.
 * MAX runs the refresh; placement, custom data and parameters go straight to the MAX view.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger

/**
 * [isFixedSize] keeps the banner at its format height unless [adaptiveWidthOverride] asks for an
 * adaptive size; MRECs always have their fixed size.
 */
internal class ApplovinAdView(
    context: Context,
    private val adUnitId: String,
    private val adFormatType: GarsavanAdFormatType,
    private val isFixedSize: Boolean,
    private val eventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val consentSnapshot: () -> ConsentSnapshot,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
) : GarsavanAdView(context) {
    private val maxAdView = MaxAdView(
        adUnitId,
        if (adFormatType == GarsavanAdFormatType.MREC) MaxAdFormat.MREC else MaxAdFormat.BANNER,
        context,
    )

    @Volatile
    private var listener: GarsavanAdsAdViewCallback? = null

    // Load id of the fill on screen; each fill, refreshes included, gets a new one.
    @Volatile
    private var adLoadId: String? = null

    init {
        if (isFixedSize) maxAdView.setExtraParameter(ADAPTIVE_BANNER, "false")
        maxAdView.setListener(Callbacks())
        maxAdView.setRevenueListener { ad ->
            val garsavanAd = ad.snapshot()
            eventTracker.trackRevenue(garsavanAd, consentSnapshot())
            listener?.onAdRevenuePaid(garsavanAd.toGarsavanAd())
        }
        reviewReporter?.let { reporter ->
            maxAdView.setAdReviewListener { creativeId, ad -> reporter.report(creativeId, ad.snapshot()) }
        }
        addView(maxAdView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    override var placement: String?
        get() = maxAdView.placement
        set(value) { maxAdView.placement = value }

    override var customData: String?
        get() = maxAdView.customData
        set(value) { maxAdView.customData = value }

    /** A width in dp switches the banner to the adaptive size for that width; null goes back to the default. */
    override var adaptiveWidthOverride: Int? = null
        set(value) {
            field = value
            if (value != null) {
                maxAdView.setExtraParameter(ADAPTIVE_BANNER, "true")
                maxAdView.setLocalExtraParameter(ADAPTIVE_BANNER_WIDTH, value)
            } else {
                maxAdView.setExtraParameter(ADAPTIVE_BANNER, if (isFixedSize) "false" else null)
                maxAdView.setLocalExtraParameter(ADAPTIVE_BANNER_WIDTH, null)
            }
        }

    override fun setListener(listener: GarsavanAdsAdViewCallback?) {
        this.listener = listener
    }

    override fun load() {
        GarsavanLogger.info(TAG, "Loading $adFormatType $adUnitId")
        maxAdView.loadAd()
    }

    override fun startAutoRefresh() = maxAdView.startAutoRefresh()

    override fun stopAutoRefresh() = maxAdView.stopAutoRefresh()

    override fun setExtraParameterForKey(key: String, value: String?) = maxAdView.setExtraParameter(key, value)

    override fun setLocalExtraParameterForKey(key: String, value: Any?) = maxAdView.setLocalExtraParameter(key, value)

    override fun destroy() {
        listener = null
        maxAdView.destroy()
        removeAllViews()
    }

    private fun MaxAd.snapshot(): GarsavanAdInternal =
        toGarsavanAdInternal(requestId = null, adLoadId = adLoadId, adFormat = adFormatType.name)

    private inner class Callbacks : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            adLoadId = uniqueIdGenerator()
            GarsavanLogger.info(TAG, "onAdLoaded: $adFormatType $adUnitId (${ad.networkName})")
            listener?.onAdLoadSuccess(ad.snapshot().toGarsavanAd())
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adFormatType $adUnitId, error: ${error.message}")
            listener?.onAdLoadFailed(error.toGarsavanAdError(adUnitId))
        }

        override fun onAdClicked(ad: MaxAd) {
            val garsavanAd = ad.snapshot()
            eventTracker.trackClicked(garsavanAd)
            listener?.onAdClicked(garsavanAd.toGarsavanAd())
        }

        override fun onAdDisplayed(ad: MaxAd) = Unit

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            GarsavanLogger.warn(TAG, "onAdDisplayFailed: $adFormatType $adUnitId, error: ${error.message}")
        }

        override fun onAdHidden(ad: MaxAd) = Unit
    }

    private companion object {
        const val TAG = "ApplovinAdView"
        const val ADAPTIVE_BANNER = "adaptive_banner"
        const val ADAPTIVE_BANNER_WIDTH = "adaptive_banner_width"
    }
}
