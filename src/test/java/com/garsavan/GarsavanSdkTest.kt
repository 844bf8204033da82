package com.garsavan

import com.garsavan.ads.eventually
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.stubs.backend.LocalBackend
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GarsavanSdkTest {
    private val backend = LocalBackend()

    @After
    fun stop() = backend.stop()

    @Test
    fun initAnalyticsOnlyThenWithMaxGivesWorkingAds() {
        val app = RuntimeEnvironment.getApplication()
        val config = GarsavanInitConfig("example-api-key", "example-app", "sdk-test-user",
            mapOf(CustomDomain.PARAMETER to backend.start()))

        // Analytics-only: analytics works, ads fail with the message that says what to call.
        GarsavanSdk.init(app, config)
        GarsavanSdk.analytics
        val error = runCatching { GarsavanSdk.ads }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertTrue(error!!.message!!, error.message!!.contains("not initialized"))
        assertNull(GarsavanSdk.smartFloors)
        assertNull(DependencyContainer.mediationType)

        // A later call with MAX upgrades; it keeps the first config even when handed another one.
        GarsavanSdk.init(app, config.copy(internalUserId = "other-user"), GarsavanMediationInfo(GarsavanMediationType.MAX, "max-key"))
        val ads = GarsavanSdk.ads
        assertSame(DependencyContainer.garsavanAds, ads)
        assertEquals(GarsavanMediationType.MAX, DependencyContainer.mediationType)
        assertEquals("sdk-test-user", DependencyContainer.getInternalUserId())
        eventually("mediation SDK started") { DependencyContainer.mediationInitializer.initializationState.value }
        assertEquals(GarsavanUserGroup.TRIAL, GarsavanSdk.smartFloors?.userGroup)

        // The ads work: an interstitial load through GarsavanSdk.ads reaches its callback.
        val result = AtomicReference<Any>()
        ads.loadInterstitial("inter-fallback", object : GarsavanAdsLoadCallback {
            override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = result.set(garsavanAd)
            override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = result.set(garsavanAdError)
        })
        eventually("interstitial load callback") { result.get() != null }
        assertTrue("load failed: ${result.get()}", result.get() is GarsavanAd)
        assertTrue(ads.isInterstitialReady("inter-fallback"))
    }
}
