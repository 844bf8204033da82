// Stand-in for LevelPlay's banner view (com.unity3d.mediation.banner), which no registry here
// serves: loadAd fills on the main looper (a refused ad unit reports no fill), each fill is shown
// at once and reports an impression, and while auto-refresh runs the view loads again every
// LevelPlayStandIn.refreshMillis.
package com.unity3d.mediation.banner

import android.content.Context
import android.widget.FrameLayout
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.LevelPlayStandIn

class LevelPlayBannerAdView(context: Context, val adUnitId: String) : FrameLayout(context) {
    private var listener: LevelPlayBannerAdViewListener? = null
    private var autoRefresh = true
    private var destroyed = false
    private val refresh = Runnable { loadAd() }

    var adSize: LevelPlayAdSize = LevelPlayAdSize.BANNER
    var placementName: String? = null

    fun setBannerListener(listener: LevelPlayBannerAdViewListener?) { this.listener = listener }

    fun loadAd() {
        if (destroyed) return
        LevelPlayStandIn.main.removeCallbacks(refresh)
        val format = if (adSize === LevelPlayAdSize.MEDIUM_RECTANGLE) "MREC" else "BANNER"
        LevelPlayStandIn.load(adUnitId, format, { loaded ->
            if (destroyed) return@load
            val info = LevelPlayAdInfo(
                loaded.adUnitId, loaded.adFormat, loaded.revenue, loaded.adNetwork, loaded.precision,
                loaded.creativeId, loaded.country, placementName,
            )
            // Nothing is added to this layout, so the view stays empty while onAdDisplayed reports
            // a display; the LevelPlay banner puts the ad creative in it.
            listener?.onAdLoaded(info)
            listener?.onAdDisplayed(info)
            LevelPlay.reportImpression(info)
            scheduleRefresh()
        }, { error ->
            if (destroyed) return@load
            listener?.onAdLoadFailed(error)
            scheduleRefresh()
        })
    }

    fun resumeAutoRefresh() {
        autoRefresh = true
        scheduleRefresh()
    }

    fun pauseAutoRefresh() {
        autoRefresh = false
        LevelPlayStandIn.main.removeCallbacks(refresh)
    }

    fun destroy() {
        destroyed = true
        LevelPlayStandIn.main.removeCallbacks(refresh)
        listener = null
    }

    private fun scheduleRefresh() {
        LevelPlayStandIn.main.removeCallbacks(refresh)
        if (autoRefresh && !destroyed) LevelPlayStandIn.main.postDelayed(refresh, LevelPlayStandIn.refreshMillis)
    }
}

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo) {}
    /**
     * Never called in this stub, since no click is simulated; LevelPlay calls it when the user
     * taps the banner.
     */
    fun onAdClicked(adInfo: LevelPlayAdInfo) {}
}
