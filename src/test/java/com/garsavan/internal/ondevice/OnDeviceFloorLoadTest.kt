package com.garsavan.internal.ondevice

import com.garsavan.GarsavanSdk
import com.garsavan.ads.Calls
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.eventually
import com.garsavan.ads.internal.history.AdRequestHistory
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.storage.LocalStorageImpl
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 11: a strategy asking for the on-device model floors a trial interstitial with the model's decision. */
@RunWith(RobolectricTestRunner::class)
class OnDeviceFloorLoadTest {
    @Test
    fun modelFromBackendFloorsTheTrialLoad() {
        val backend = startOnDeviceSdk("t4-ondevice-user")
        val container = DependencyContainer
        eventually("mediation init") { container.mediationInitializer.initializationState.value }
        // Config fetch -> selector admits the onDevice block -> the high-CPM load waits until the
        // model is downloaded over HTTPS and loaded.
        val load = Calls()
        GarsavanSdk.ads.loadInterstitial("publisher-inter", load)
        eventually("interstitial load") { load.lines.isNotEmpty() }
        val ad = load.ads.single() as GarsavanAdInternal
        assertEquals("inter-high-1", ad.adUnitId)
        val stored = DownloadedModelStore.defaultRoot(RuntimeEnvironment.getApplication()).listFiles()!!.single()
        assertTrue(stored.readText().contains("linear-v1"))

        // The model's floor (FloorModelDecider's Load) went with the load, and the inference was
        // logged with that output for the high-CPM unit's slot 1.
        val inference = backend.awaitEvent("model_inference")
        assertEquals("inter-high-1 1 true null", listOf("adUnitId", "slot", "modelRan", "fallbackReason").joinToString(" ") {
            inference[it]?.jsonPrimitive?.content.toString()
        })
        val floor = inference["floorPlusEpsilon"]!!.jsonPrimitive.double
        assertTrue("floor $floor", floor in 0.3..1.0)
        assertEquals(floor, ad.overrideBidFloor!!, 1e-6)
        // The MAX request carried it as its two-decimal parameter, as the user's history records.
        val sent = String.format(Locale.ROOT, "%.2f", floor).toDouble()
        eventually("history record") {
            val history = AdRequestHistory(
                LocalStorageImpl(RuntimeEnvironment.getApplication(), "garsavan_ad_request_history"),
                CoroutineScope(Dispatchers.IO), container.timeProvider, "t4-ondevice-user", { RemoteDebugLog.Noop }, container.sessionManager,
            )
            runBlocking { history.currentUserRecords() }.any { it.adUnitId == "inter-high-1" && it.overrideBidFloor == sent }
        }
        backend.stop()
    }
}
