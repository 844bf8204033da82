package com.garsavan.ads

import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.history.AdRequestHistory
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.storage.LocalStorageImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 9: a trial user's interstitial through GarsavanSdk.ads in MAX mode on the AppLovin stand-in. */
@RunWith(RobolectricTestRunner::class)
class MaxTrialInterstitialTest {
    private val user = "t3-trial-user"

    @Test
    fun trialInterstitialLoadsShowsAndIsRecorded() {
        val backend = startSdk(GarsavanMediationType.MAX, user)
        val ads = GarsavanSdk.ads

        // The stand-in finishes its init on the main looper, which has not run yet.
        val early = Calls()
        ads.loadInterstitial("publisher-inter", early)
        assertEquals(listOf("Mediation SDK is not initialized"), early.errors.map { it.message })

        val container = DependencyContainer
        awaitMediationAndConfig()

        // A second trial load while the first runs is dropped without a callback.
        val load = Calls()
        val second = Calls()
        ads.loadInterstitial("publisher-inter", load)
        ads.loadInterstitial("another-unit", second)
        eventually("interstitial load") { load.lines.isNotEmpty() }
        settle()
        assertTrue(second.lines.isEmpty())
        // The strategy's units (not the publisher's id) were loaded by the continuous strategy.
        val loaded = load.ads.single()
        assertTrue(load.lines.toString(), loaded.adUnitId in setOf("inter-fallback", "inter-high-1"))
        assertEquals("INTER", loaded.adFormat)
        assertTrue(ads.isInterstitialReady("publisher-inter"))

        AppLovinStandIn.clickOnShow = true
        val show = Calls()
        ads.showInterstitial(newActivity(), "publisher-inter", "level_end", null, show)
        eventually("show end") { show.has("hidden") }
        assertEquals(listOf("shown", "clicked", "revenue", "hidden"), show.lines)
        assertEquals("level_end", show.ads.first().placementTag)

        // The shown ad's request is in the user's persisted history with its impression time and
        // its CPM (revenue times 1000), and the session counted one interstitial impression.
        eventually("impression in history") {
            val history = AdRequestHistory(
                LocalStorageImpl(RuntimeEnvironment.getApplication(), "garsavan_ad_request_history"),
                CoroutineScope(Dispatchers.IO), container.timeProvider, user, { RemoteDebugLog.Noop }, container.sessionManager,
            )
            runBlocking { history.currentUserRecords() }.any { it.filled && it.impTimestamp != null && it.adUnitId == show.ads.first().adUnitId &&
                    it.cpm == AppLovinStandIn.revenue * 1_000 }
        }
        val counts = runBlocking {
            container.sessionImpressions.read(container.sessionManager.currentSdkSession().sdkSessionCount)
        }
        assertEquals(1, counts.interstitial)

        // The loader reported the mediator loads, and the show its click, revenue and hide.
        eventually("load and show events at the backend") {
            runBlocking { container.eventsApiClient.flush() }
            val names = backend.events().map { it["name"]!!.jsonPrimitive.content }
            names.containsAll(listOf("ad_sequential_call", "ad_clicked", "ad_revenue", "ad_hidden"))
        }
        backend.stop()
    }
}
