/*
 * A banner or MREC view on LevelPlay: wraps one LevelPlayBannerAdView, gives every fill its own load
 * id, and turns LevelPlay's callbacks and impression data into the app's view callbacks and the
 * SDK's click and revenue events. LevelPlay has no custom data or extra parameters, so those are
 * kept or dropped with a warning.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

/**
 * Creating the view registers a listener in LevelPlay's global impression list, and that listener
 * stays registered until destroy is called. adFormatType picks the default size and is also the
 * format name put on every snapshot, whatever LevelPlay reports.
 */
internal class LevelPlayAdView(
    context: Context,
    private val adUnitId: String,
    private val adFormatType: GarsavanAdFormatType,
    private val eventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val consentSnapshot: () -> ConsentSnapshot,
) : GarsavanAdView(context) {
    /**
     * The default size is set in the property initializer, before init attaches the listener and
     * adds the view. defaultSize can already read adFormatType here because it is a constructor
     * property.
     */
    private val bannerView = LevelPlayBannerAdView(context, adUnitId).apply {
        adSize = defaultSize()
    }

    /**
     * setListener writes this and destroy clears it, while the banner and impression callbacks
     * read it. It is volatile so a callback sees the latest value, and every use goes through ?.
     * so a null listener only mutes the app callbacks.
     */
    @Volatile
    private var listener: GarsavanAdsAdViewCallback? = null

    /**
     * Null until the first fill. Each onAdLoaded replaces it with a fresh id, so clicks and
     * revenue after a refresh are tagged with the newest fill.
     */
    @Volatile
    private var adLoadId: String? = null

    // LevelPlay reports revenue per impression through its global listener, so only this unit's
    // impressions are taken.
    private val impressionListener = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            if (impressionData.mediationAdUnitId != adUnitId) return
            // The snapshot is built from the impression data with no request id and no override
            // floor. The load id is whatever the latest fill set, or null if an impression comes
            // in before any onAdLoaded.
            val garsavanAd = impressionData.toGarsavanAdInternal(null, adLoadId, adFormatType.name, null)
            // Revenue is tracked before the app is told, so it is recorded even when no listener
            // is set. Consent is read at the moment of the impression.
            eventTracker.trackRevenue(garsavanAd, consentSnapshot())
            listener?.onAdRevenuePaid(garsavanAd.toGarsavanAd())
        }
    }

    init {
        bannerView.setBannerListener(Callbacks())
        // The global listener gets impressions for every LevelPlay unit, which is why
        // onImpressionSuccess compares mediationAdUnitId first.
        LevelPlay.addImpressionDataListener(impressionListener)
        addView(bannerView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Reads and writes the banner view's placement name directly; this class stores nothing of its
     * own for it.
     */
    override var placement: String?
        get() = bannerView.placementName
        set(value) { bannerView.placementName = value }

    /** Kept for reading back only: LevelPlay banners carry no custom data. */
    override var customData: String? = null
        set(value) {
            field = value
            // The warning is logged on every set, including setting null.
            GarsavanLogger.warn(TAG, "customData is not supported on LevelPlay; not sent for $adUnitId")
        }

    /** A width in dp switches the banner to LevelPlay's adaptive size for it; null goes back to the format size. */
    override var adaptiveWidthOverride: Int? = null
        set(value) {
            field = value
            // For example, 320 builds LevelPlay's adaptive size for 320 dp, while null restores
            // MEDIUM_RECTANGLE for an MREC and BANNER for any other format.
            bannerView.adSize = value?.let { LevelPlayAdSize.createAdaptiveAdSize(context, it) } ?: defaultSize()
        }

    override fun setListener(listener: GarsavanAdsAdViewCallback?) {
        this.listener = listener
    }

    override fun load() {
        GarsavanLogger.info(TAG, "Loading $adFormatType $adUnitId")
        // No load id is assigned here; it is assigned in onAdLoaded. A failed load therefore
        // leaves the previous fill's id in place.
        bannerView.loadAd()
    }

    /**
     * Refresh fills come back through onAdLoaded, so each one gets its own load id.
     */
    override fun startAutoRefresh() = bannerView.resumeAutoRefresh()

    override fun stopAutoRefresh() = bannerView.pauseAutoRefresh()

    override fun setExtraParameterForKey(key: String, value: String?) {
        // The value is discarded and only the key is logged.
        GarsavanLogger.warn(TAG, "setExtraParameterForKey is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    override fun setLocalExtraParameterForKey(key: String, value: Any?) {
        GarsavanLogger.warn(TAG, "setLocalExtraParameterForKey is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    override fun destroy() {
        // The app listener is cleared first so no callback reaches the app during teardown. After
        // that the impression listener is removed from LevelPlay's global list and the banner is
        // destroyed.
        listener = null
        LevelPlay.removeImpressionDataListener(impressionListener)
        bannerView.destroy()
        removeAllViews()
    }

    private fun defaultSize(): LevelPlayAdSize =
        if (adFormatType == GarsavanAdFormatType.MREC) LevelPlayAdSize.MEDIUM_RECTANGLE else LevelPlayAdSize.BANNER

    /**
     * Maps the ad info with no request id or override floor, using the current load id. onAdLoaded
     * therefore has to set a new id before calling this.
     */
    private fun LevelPlayAdInfo.snapshot(): GarsavanAdInternal =
        toGarsavanAdInternal(null, adLoadId, adFormatType.name, null)

    private inner class Callbacks : LevelPlayBannerAdViewListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // The id is assigned before the snapshot is taken, so the success callback already
            // carries the new id.
            adLoadId = uniqueIdGenerator()
            GarsavanLogger.info(TAG, "onAdLoaded: $adFormatType $adUnitId (${adInfo.adNetwork})")
            listener?.onAdLoadSuccess(adInfo.snapshot().toGarsavanAd())
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            // adLoadId stays unchanged and nothing goes to the event tracker; only the app
            // listener hears of the failure.
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adFormatType $adUnitId, error: ${error.errorMessage}")
            listener?.onAdLoadFailed(error.toGarsavanAdError(adUnitId))
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            val garsavanAd = adInfo.snapshot()
            // The click is tracked before the app callback and does not depend on a listener being
            // set.
            eventTracker.trackClicked(garsavanAd)
            listener?.onAdClicked(garsavanAd.toGarsavanAd())
        }
    }

    private companion object {
        const val TAG = "LevelPlayAdView"
    }
}
