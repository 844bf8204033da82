package com.garsavan.ads.internal.adapter

import com.applovin.sdk.AppLovinStandIn
import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.eventually
import com.garsavan.ads.internal.strategy.Strategy
import com.garsavan.ads.internal.strategy.StrategyParseResult
import com.garsavan.ads.internal.strategy.StrategyParser
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which units the continuous strategy loads and hands out, on MAX instances over the AppLovin stand-in. */
@RunWith(RobolectricTestRunner::class)
class ContinuousLoadingStrategyTest {
    private val parsed = StrategyParser.parse(
        "req-1",
        """{"settings": {"interstitial": {"cooldownSeconds": 60}},
            "inSession": {
              "interstitial": {"fallback": {"adUnitId": "i-fallback"}, "highCpmAdUnits": [
                {"adUnitId": "i-high-refused", "bidFloor": 9.0, "inCooldownGroup": true},
                {"adUnitId": "i-high-cooled", "bidFloor": 7.0, "inCooldownGroup": true},
                {"adUnitId": "i-high-open", "bidFloor": 5.0}]},
              "rewarded": {"fallback": {"adUnitId": "r-fallback"}, "highCpmAdUnits": [{"adUnitId": "r-high-refused", "bidFloor": 8.0}]}}}""",
    ) as StrategyParseResult.Parsed

    private val config = object : ConfigRepository {
        override val isInitialized = true
        override val isHoldout = false
        override val requestId = "req-1"
        override val initOutcome: InitOutcome? = null
        override val strategy: Strategy = parsed.strategy
        override val strategyUpdates = MutableStateFlow(1)
        override val mediationSettings: MediationSettings? = null
        override suspend fun initialize(): InitOutcome? = null
        override suspend fun getStrategy(): Strategy = strategy
        override suspend fun refreshCache() = Unit
    }

    @Test
    fun highCpmWaterfallSkipsCooledUnitsAndFallbackCoversNoFill() {
        AppLovinStandIn.refusedAdUnitIds += listOf("i-high-refused", "r-high-refused")
        val context = RuntimeEnvironment.getApplication()
        val manager = AdInstanceManagerImpl(GarsavanMediationType.MAX, context, UniqueIdGenerator(), {}, config)
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val strategy = ContinuousLoadingStrategy(scope, manager, config, ConnectivityMonitor(context))
        val loads = Collections.synchronizedList(mutableListOf<String>())
        val skips = Collections.synchronizedList(mutableListOf<String>())
        for (format in listOf(INTER, REWARD)) {
            strategy.startLoading(
                format, "publisher-$format",
                { ad, _, _, error, slot -> loads += "${ad.adUnitId}@$slot " + if (error == null) "filled" else "no fill" },
                { unit, _, _, floor, _, _, _ -> skips += "$unit $floor" },
            )
        }
        fun ready(unit: String) = (manager.interstitialInstances[unit] ?: manager.rewardedInstances[unit])?.isReady == true
        // A filled high-CPM unit is handed out before the fallback; without one the fallback is.
        eventually("loads of both formats") {
            ready("i-fallback") && strategy.getLoadedAd(INTER)?.adUnitId == "i-high-open" &&
                strategy.getLoadedAd(REWARD)?.adUnitId == "r-fallback" && loads.any { it.startsWith("r-high-refused") }
        }
        // The refused unit started the cooldown of its group, so the next group unit was skipped.
        assertEquals(listOf("i-high-cooled 7.0"), skips)
        val interLoads = loads.filter { it.startsWith("i-") }.toSet()
        assertEquals(setOf("i-fallback@0 filled", "i-high-refused@1 no fill", "i-high-open@1 filled"), interLoads)
        assertTrue(loads.none { it.startsWith("publisher") })
        strategy.stopAll()
        scope.cancel()
    }
}
