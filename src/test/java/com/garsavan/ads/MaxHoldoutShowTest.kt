package com.garsavan.ads

import android.os.Looper
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Issue 21: a holdout user's load of a unit while that unit's ad is on screen is held, on the MAX stand-in. */
@RunWith(RobolectricTestRunner::class)
class MaxHoldoutShowTest {
    @Test
    fun holdoutLoadDuringItsShowIsHeld() {
        val backend = startSdk(GarsavanMediationType.MAX, "holdout-user")
        awaitMediationAndConfig()
        val ads = GarsavanSdk.ads
        val first = Calls().also { ads.loadInterstitial("holdout-inter", it) }
        eventually("holdout load") { first.lines.isNotEmpty() }
        AppLovinStandIn.showMillis = 60_000
        try {
            val show = Calls()
            ads.showInterstitial(newActivity(), "holdout-inter", null, null, show)
            val held = Calls().also { ads.loadInterstitial("holdout-inter", it) }
            eventually("load held") { ShadowLog.getLogs().any { "load ignored" in it.msg } }
            settle()
            assertEquals(listOf("shown", "revenue") to emptyList<String>(), show.lines to held.lines)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            eventually("hide") { show.has("hidden") }
            // Not checked: an answer after the hide. The SDK answers a held load only with a MAX
            // answer that no load waits for, and after a hide nothing asks MAX for the unit again.
        } finally {
            AppLovinStandIn.showMillis = 50
        }
        backend.stop()
    }
}
