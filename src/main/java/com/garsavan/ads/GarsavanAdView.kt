package com.garsavan.ads

import android.content.Context
import android.widget.FrameLayout

/**
 * A banner or MREC ad the app places in its layout. Made by GarsavanAds.createBannerAdView or
 * createMrecAdView for the configured mediator.
 */
abstract class GarsavanAdView(context: Context) : FrameLayout(context) {
    /** Placement name reported with the ad's events. */
    abstract var placement: String?
    abstract var customData: String?
    /** Width in dp used for the adaptive banner size instead of the view's own width. */
    abstract var adaptiveWidthOverride: Int?

    abstract fun setListener(listener: GarsavanAdsAdViewCallback?)
    abstract fun load()
    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()
    abstract fun setExtraParameterForKey(key: String, value: String?)
    abstract fun setLocalExtraParameterForKey(key: String, value: Any?)
    /** Releases the mediator's view; the view must not be used afterwards. */
    abstract fun destroy()
}
