/*
 * Loads a MAX interstitial that expires quickly and waits for the SDK to replace it. It checks
 * that the callback hands over both ads with their revenues and unit id, and that an ad is ready
 * again.
 */
package com.garsavan.ads

import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 22: MAX replaces a loaded interstitial that expired, and the app hears of both ads. */
@RunWith(RobolectricTestRunner::class)
class MaxExpiredAdTest {
    @Test
    fun expiredInterstitialIsReloadedAndReported() {
        val backend = startSdk(GarsavanMediationType.MAX, "holdout-user")
        awaitMediationAndConfig()
        val ads = GarsavanSdk.ads
        // Appended to by the callback while the test reads it.
        val reloads = java.util.Collections.synchronizedList(mutableListOf<Pair<GarsavanAd, GarsavanAd>>())
        ads.setInterstitialExpiredAdReloadedCallback { expired, reloaded -> reloads += expired to reloaded }
        // Shared static settings are changed here and restored in the finally block so later tests
        // see the values it restores.
        AppLovinStandIn.expiryMillis = 500
        try {
            ads.loadInterstitial("holdout-inter", Calls())
            eventually("interstitial ready") { ads.isInterstitialReady("holdout-inter") }
            // Changed only after the first ad is ready, so 0.005 can only come from the reloaded
            // ad.
            AppLovinStandIn.revenue = 0.005
            eventually("expired ad reloaded") { reloads.isNotEmpty() }
            val (expired, reloaded) = reloads.first()
            // 0.002 is the value the finally block restores, which was in effect when the first ad
            // loaded.
            assertEquals(listOf(0.002, 0.005), listOf(expired.revenue, reloaded.revenue))
            assertEquals(listOf("holdout-inter", "holdout-inter"), listOf(expired.adUnitId, reloaded.adUnitId))
            // The replacement leaves the unit ready to show.
            assertTrue(ads.isInterstitialReady("holdout-inter"))
        } finally {
            AppLovinStandIn.expiryMillis = 0
            AppLovinStandIn.revenue = 0.002
        }
        backend.stop()
    }
}
