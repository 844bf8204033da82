package com.garsavan.example

import android.app.Activity
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.mediation.LevelPlayStandIn

/**
 * The example screen: steps 3-5 through the SDK's public ad API and the Unity banner bridge.
 * [await] lets the host run the main looper until a condition holds (false on timeout).
 */
class ExampleActivity : Activity() {
    private val calls = mutableListOf<String>()

    fun runSteps(await: (String, () -> Boolean) -> Boolean) {
        val mediator = DependencyContainer.mediationInitializer
        await("mediation SDK init") { mediator.initializationState.value }
        println("    mediation initialized=${mediator.initializationState.value}, country=${mediator.countryCode}")
        val ads = GarsavanSdk.ads

        // 3. Interstitial and rewarded: load, isReady, show (the MAX stand-in can also tap the ad).
        AppLovinStandIn.clickOnShow = true
        fullscreen("interstitial", "inter-fallback", await,
            load = { unit, cb -> ads.loadInterstitial(unit, cb) },
            isReady = { ads.isInterstitialReady(it) },
            show = { unit, cb -> ads.showInterstitial(this, unit, "example_placement", null, cb) })
        fullscreen("rewarded", "reward-fallback", await,
            load = { unit, cb -> ads.loadRewarded(unit, cb) },
            isReady = { ads.isRewardedReady(it) },
            show = { unit, cb -> ads.showRewarded(this, unit, "example_placement", null, cb) })

        // 4. Banner and MREC as the Unity bridge places them.
        val banners = UnityBanners(this, isMrec = false)
        val mrecs = UnityBanners(this, isMrec = true)
        banners.createAdView("banner-main", UnityBanners.AdViewPosition.BottomCenter, viewCallback("banner-main"))
        mrecs.createAdView("mrec-main", 16.0, 120.0, viewCallback("mrec-main"))
        await("banner and MREC loads") { seen("banner-main onAdLoad") >= 1 && seen("mrec-main onAdLoad") >= 1 }
        banners.show("banner-main")
        mrecs.show("mrec-main")
        await("layout") { true }
        step(4, "show -> banner layout ${banners.getAdViewLayout("banner-main")}, mrec layout ${mrecs.getAdViewLayout("mrec-main")}")
        banners.setWidth("banner-main", 300f)
        await("banner reload at the new width") { seen("banner-main onAdLoad") >= 2 }
        step(4, "setWidth(300) -> banner layout ${banners.getAdViewLayout("banner-main")}")
        banners.hide("banner-main")
        mrecs.hide("mrec-main")
        banners.destroy("banner-main")
        mrecs.destroy("mrec-main")
        step(4, "hide + destroy -> banner layout '${banners.getAdViewLayout("banner-main")}', " +
            "mrec layout '${mrecs.getAdViewLayout("mrec-main")}'")

        // 5. A unit the mediation stand-in refuses.
        val refused = "banner-refused"
        if (DependencyContainer.mediationType == GarsavanMediationType.LevelPlay) LevelPlayStandIn.refusedAdUnitIds += refused
        else AppLovinStandIn.refusedAdUnitIds += refused
        val view = ads.createBannerAdView(refused)
        view.setListener(viewCallback(refused, stepNo = 5))
        view.load()
        await("refused unit error") { seen("$refused onAdLoad") >= 1 }
        view.destroy()
    }

    private fun fullscreen(
        format: String,
        unit: String,
        await: (String, () -> Boolean) -> Boolean,
        load: (String, GarsavanAdsLoadCallback) -> Unit,
        isReady: (String) -> Boolean,
        show: (String, GarsavanAdsShowCallback) -> Unit,
    ) {
        var loaded = false
        load(unit, object : GarsavanAdsLoadCallback {
            override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = record(3, "$format onAdLoadSuccess", garsavanAd).also { loaded = true }
            override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = record(3, "$format onAdLoadFailed", garsavanAdError).also { loaded = true }
        })
        await("$format load") { loaded }
        step(3, "is${format.replaceFirstChar { it.uppercase() }}Ready($unit) -> ${isReady(unit)}")
        var done = false
        show(unit, object : GarsavanAdsShowCallback {
            override fun onAdShowSuccess(garsavanAd: GarsavanAd) = record(3, "$format onAdShowSuccess", garsavanAd)
            override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) =
                record(3, "$format onAdShowFailed", garsavanAdError).also { done = true }
            override fun onAdClicked(garsavanAd: GarsavanAd) = record(3, "$format onAdClicked", garsavanAd)
            override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = record(3, "$format onAdRevenuePaid", garsavanAd)
            override fun onAdRewarded(garsavanAd: GarsavanAd) = record(3, "$format onAdRewarded", garsavanAd)
            override fun onAdHidden(garsavanAd: GarsavanAd) = record(3, "$format onAdHidden", garsavanAd).also { done = true }
        })
        await("$format show") { done }
    }

    private fun seen(prefix: String) = calls.count { it.startsWith(prefix) }

    private fun viewCallback(unit: String, stepNo: Int = 4) = object : GarsavanAdsAdViewCallback {
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = record(stepNo, "$unit onAdLoadSuccess", garsavanAd)
        override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = record(stepNo, "$unit onAdLoadFailed", garsavanAdError)
        override fun onAdClicked(garsavanAd: GarsavanAd) = record(stepNo, "$unit onAdClicked", garsavanAd)
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = record(stepNo, "$unit onAdRevenuePaid", garsavanAd)
    }

    private fun record(stepNo: Int, call: String, result: Any) {
        calls += call
        val text = if (result is GarsavanAd) {
            "unit=${result.adUnitId} format=${result.adFormat} network=${result.networkName} revenue=${result.revenue}"
        } else result.toString()
        step(stepNo, "$call: $text")
    }
}
