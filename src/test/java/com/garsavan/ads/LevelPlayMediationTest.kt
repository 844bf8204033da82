/*
 * Drives LevelPlay mediation through the public ads API and through UnityBanners. An interstitial
 * and a rewarded ad are loaded and shown, and their callback order is checked. Then a banner, an
 * MREC and a refused banner unit are created, their loads and error are checked, and the MREC's
 * reported layout is read before and after destroy.
 */
package com.garsavan.ads

import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.mediation.LevelPlayStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 10 in LevelPlay mode: fullscreen ads, and banner/MREC placed through UnityBanners as Unity does. */
@RunWith(RobolectricTestRunner::class)
class LevelPlayMediationTest {
    @Test
    fun fullscreenAndUnityViewsOnLevelPlay() {
        val backend = startSdk(GarsavanMediationType.LevelPlay, "t3-levelplay-user")
        awaitMediationAndConfig()
        val ads = GarsavanSdk.ads
        val activity = newActivity()

        // Loads, waits for any load answer, shows, waits for the "hidden" line, and returns both
        // recorders.
        fun fullscreen(load: (GarsavanAdsLoadCallback) -> Unit, show: (GarsavanAdsShowCallback) -> Unit): Pair<Calls, Calls> {
            val loaded = Calls().also(load)
            eventually("load") { loaded.lines.isNotEmpty() }
            val shown = Calls().also(show)
            eventually("show end") { shown.has("hidden") }
            return loaded to shown
        }
        val (interLoad, interShow) = fullscreen({ ads.loadInterstitial("publisher-inter", it) }) {
            ads.showInterstitial(activity, "publisher-inter", "level_end", null, it)
        }
        // Either unit is accepted, so the check holds whichever one is chosen.
        assertTrue(interLoad.lines.toString(), interLoad.ads.single().adUnitId in setOf("inter-fallback", "inter-high-1"))
        // The show callbacks must arrive in exactly this order.
        assertEquals(listOf("shown", "revenue", "hidden"), interShow.lines)
        // Each of the three callbacks carries the placement tag given to showInterstitial.
        assertEquals(List(3) { "level_end" }, interShow.ads.map { it.placementTag })
        val (rewardLoad, rewardShow) = fullscreen({ ads.loadRewarded("publisher-reward", it) }) {
            ads.showRewarded(activity, "publisher-reward", null, null, it)
        }
        assertTrue(rewardLoad.lines.toString(), rewardLoad.ads.single().adUnitId in setOf("reward-fallback", "reward-high-1"))
        // A rewarded show adds "rewarded" between revenue and hide.
        assertEquals(listOf("shown", "revenue", "rewarded", "hidden"), rewardShow.lines)

        // Makes loads of this unit id fail.
        LevelPlayStandIn.refusedAdUnitIds += "banner-refused"
        // Banners and MRECs are managed by separate UnityBanners instances, chosen by isMrec.
        val banners = UnityBanners(activity, isMrec = false)
        val mrecs = UnityBanners(activity, isMrec = true)
        val banner = Calls()
        val mrec = Calls()
        val refused = Calls()
        banners.createAdView("banner-main", UnityBanners.AdViewPosition.BottomCenter, banner)
        // The MREC is placed at explicit coordinates rather than a named position.
        mrecs.createAdView("mrec-main", 16.0, 120.0, mrec)
        banners.createAdView("banner-refused", UnityBanners.AdViewPosition.TopCenter, refused)
        // Waits for both paid views and for any answer on the refused unit.
        eventually("view loads") { banner.has("revenue") && mrec.has("revenue") && refused.lines.isNotEmpty() }
        assertEquals(listOf("loaded banner-main", "revenue"), banner.lines)
        assertEquals("BANNER", banner.ads.first().adFormat)
        assertEquals(listOf("loaded mrec-main", "revenue"), mrec.lines)
        assertEquals("MREC", mrec.ads.first().adFormat)
        val error = refused.errors.single()
        // The refused load reports its unit id and code 509.
        assertEquals("banner-refused" to 509, error.adUnitId to error.code)

        mrecs.show("mrec-main")
        // Until the view is laid out, the layout string is empty or its width is "0".
        eventually("MREC laid out") { mrecs.getAdViewLayout("mrec-main").let { it.isNotEmpty() && JSONObject(it).getString("width") != "0" } }
        val layout = JSONObject(mrecs.getAdViewLayout("mrec-main"))
        assertEquals("300x250", layout.getString("width") + "x" + layout.getString("height"))
        listOf("banner-main", "banner-refused").forEach(banners::destroy)
        mrecs.destroy("mrec-main")
        // After destroy the layout query returns an empty string.
        assertEquals("", mrecs.getAdViewLayout("mrec-main"))
        backend.stop()
    }
}
