/*
 * Runs a MAX rewarded load and show, then loads a banner, an MREC and a banner unit that is
 * refused. Finally it flushes the event queue and checks the ad_revenue events at the backend:
 * their formats, their mediator name, and the consent string attached to the view events.
 */
package com.garsavan.ads

import android.preference.PreferenceManager
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 10 in MAX mode: rewarded, banner and MREC on the AppLovin stand-in, and a refused unit. */
@RunWith(RobolectricTestRunner::class)
class MaxMediationTest {
    @Test
    fun rewardedBannerMrecAndRefusedUnit() {
        val backend = startSdk(GarsavanMediationType.MAX, "t3-max-user")
        awaitMediationAndConfig()
        val ads = GarsavanSdk.ads

        val load = Calls()
        ads.loadRewarded("publisher-reward", load)
        eventually("rewarded load") { load.lines.isNotEmpty() }
        // Either unit is accepted, so the check holds whichever one is chosen.
        assertTrue(load.lines.toString(), load.ads.single().adUnitId in setOf("reward-fallback", "reward-high-1"))
        val show = Calls()
        ads.showRewarded(newActivity(), "publisher-reward", null, null, show)
        eventually("rewarded show end") { show.has("hidden") }
        // A rewarded show adds "rewarded" between revenue and hide.
        assertEquals(listOf("shown", "revenue", "rewarded", "hidden"), show.lines)

        // Makes loads of this unit id fail.
        AppLovinStandIn.refusedAdUnitIds += "banner-refused"
        // This privacy string is written before the views load and is expected later in their
        // revenue events' consent.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("IABUSPrivacy_String", "1YNN").commit()
        val banner = Calls()
        val mrec = Calls()
        val refused = Calls()
        val views = listOf(
            ads.createBannerAdView("banner-main").apply { setListener(banner) },
            ads.createMrecAdView("mrec-main").apply { setListener(mrec) },
            ads.createBannerAdView("banner-refused").apply { setListener(refused) },
        )
        views.forEach { it.load() }
        eventually("view loads") { banner.has("revenue") && mrec.has("revenue") && refused.lines.isNotEmpty() }
        assertEquals(listOf("loaded banner-main", "revenue"), banner.lines)
        // Two entries, one for the load line and one for the revenue line.
        assertEquals(listOf("BANNER", "BANNER"), banner.ads.map { it.adFormat })
        assertEquals(listOf("loaded mrec-main", "revenue"), mrec.lines)
        assertEquals("MREC", mrec.ads.first().adFormat)
        // The refused unit gets a single error, compared whole: message, unit id and code.
        assertEquals(listOf(GarsavanAdError("No Fill (code 204)", "banner-refused", 204)), refused.errors)
        views.forEach { it.destroy() }

        // The view and rewarded revenue events reach the backend with their formats and the
        // mediator; the views' events carry the consent stored when they were paid.
        val revenues = { backend.events().filter { it["name"]?.jsonPrimitive?.content == "ad_revenue" }.map { it["properties"]!!.jsonObject } }
        eventually("revenue events at the backend") {
            // Forces queued events out before each check; runBlocking is used because the polled
            // block is not a suspend function.
            runBlocking { DependencyContainer.eventsApiClient.flush() }
            revenues().map { it["adFormat"]!!.jsonPrimitive.content }.toSet() == setOf("REWARD", "BANNER", "MREC")
        }
        // Every revenue event names "max" as the mediator.
        assertEquals(setOf("max"), revenues().map { it["mediatorName"]?.jsonPrimitive?.content }.toSet())
        // Only the view events are checked for consent, not the rewarded one.
        assertEquals(setOf("1YNN"), revenues().filter { it["adFormat"]!!.jsonPrimitive.content != "REWARD" }
            .map { it["consent"]?.jsonObject?.get("usPrivacy")?.jsonPrimitive?.content }.toSet())
        backend.stop()
    }
}
