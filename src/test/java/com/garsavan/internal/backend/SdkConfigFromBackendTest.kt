/*
 * Inits the SDK in MAX mode against a LocalBackend and checks the config request it sends and what
 * DependencyContainer.configRepository holds after eventually sees it initialized with a strategy.
 * The checks cover the outcome (FRESH), the request id, the mediation settings and the per-format
 * in-session strategy that the backend served.
 */
package com.garsavan.internal.backend

import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.eventually
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.stubs.backend.LocalBackend
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 8: init in MAX mode fetches the config and its strategy from the local backend. */
@RunWith(RobolectricTestRunner::class)
class SdkConfigFromBackendTest {
    @Test
    fun maxInitFetchesConfigAndStrategy() {
        val backend = LocalBackend()
        // start() returns the backend's base URL, which becomes the custom domain.
        initSdkMax(backend.start(), "t2-config-user")
        val repo = DependencyContainer.configRepository
        eventually("config") { repo.isInitialized && repo.strategy != null }

        // single() fails the test if init sent no config request or more than one.
        val request = backend.configRequests().single()
        assertEquals(JsonPrimitive("MAX"), request["mediation"])
        assertEquals(JsonPrimitive("t2-config-user"), request["internalUserId"])
        assertEquals(InitOutcome.FRESH, repo.initOutcome)
        // The requestId that the SDK sent in its request is the one the repository keeps, and the
        // strategy carries the same id below.
        assertEquals((request["requestId"] as JsonPrimitive).content, repo.requestId)
        assertEquals("override_bid_floor", repo.mediationSettings?.overrideBidFloorKey)

        val strategy = repo.strategy!!
        assertEquals(repo.requestId, strategy.requestId)
        assertEquals("inter-fallback", strategy.inSession[INTER]?.fallback?.adUnitId)
        // High-CPM units are compared as (adUnitId, bidFloor) pairs in order, so an extra unit or
        // a different order also fails.
        assertEquals(listOf("inter-high-1" to 5.0), strategy.inSession[INTER]?.highCpmAdUnits?.map { it.adUnitId to it.bidFloor })
        assertEquals(listOf("reward-high-1" to 8.0), strategy.inSession[REWARD]?.highCpmAdUnits?.map { it.adUnitId to it.bidFloor })
        backend.stop()
    }
}
