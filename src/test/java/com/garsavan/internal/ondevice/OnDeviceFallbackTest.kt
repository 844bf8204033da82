// Issue 11: the on-device ask falls back to the in-session strategy, with the code's reasons.
// Two classes, since each needs its own SDK process.
package com.garsavan.internal.ondevice

import com.garsavan.GarsavanSdk
import com.garsavan.ads.Calls
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.eventually
import com.garsavan.internal.di.DependencyContainer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Loads a trial interstitial and checks the in-session high-CPM unit filled without a model floor. */
private fun loadsInSession() {
    eventually("mediation init") { DependencyContainer.mediationInitializer.initializationState.value }
    val load = Calls()
    GarsavanSdk.ads.loadInterstitial("publisher-inter", load)
    eventually("interstitial load") { load.lines.isNotEmpty() }
    val ad = load.ads.single() as GarsavanAdInternal
    assertEquals("inter-high-1", ad.adUnitId)
    assertNull(ad.overrideBidFloor)
}

@RunWith(RobolectricTestRunner::class)
class OnDeviceInvalidInputFallbackTest {
    @Test
    fun invalidInputTurnsTheModelOffAndLoadsInSession() {
        // 1e39 is a finite double but no finite float: FloorModelInputValidator rejects extras[0].
        val backend = startOnDeviceSdk("t4-invalid-input-user") { it.replace("\"extras\": [0.5, 0.0]", "\"extras\": [1e39, 0.0]") }
        loadsInSession()
        val inference = backend.awaitEvent("model_inference")
        assertEquals("invalidInput", inference["fallbackReason"]!!.jsonPrimitive.content)
        assertEquals("false", inference["modelRan"]!!.jsonPrimitive.content)
        backend.stop()
    }
}

@RunWith(RobolectricTestRunner::class)
class OnDeviceMissingModelFallbackTest {
    @Test
    fun missingModelLoadsInSession() {
        val backend = startOnDeviceSdk("t4-missing-model-user") { it.replace("floor-linear-v1.json", "floor-missing.json") }
        loadsInSession()
        runBlocking { DependencyContainer.eventsApiClient.flush() }
        assertTrue(backend.eventsNamed("model_inference").isEmpty())
        backend.stop()
    }
}
