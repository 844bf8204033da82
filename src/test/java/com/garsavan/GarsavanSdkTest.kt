/*
 * Runs the SDK under Robolectric against a LocalBackend. The first test calls init without
 * mediation, checks that analytics works while ads fail, then calls init again with MAX and checks
 * that ads come up while the first config is kept. The second test checks that a holdout user's
 * first rewarded load, once mediation has started, gets the holdout answer.
 */
package com.garsavan

import com.garsavan.ads.Calls
import com.garsavan.ads.eventually
import com.garsavan.ads.startSdk
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.stubs.backend.LocalBackend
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
    /**
     * Whatever start() returns is passed as the CustomDomain.PARAMETER value, so the SDK sends its
     * requests to this backend.
     */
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
        // Only has to be reachable without an exception.
        GarsavanSdk.analytics
        val error = runCatching { GarsavanSdk.ads }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        // The message is the assertion's failure text, so a failing run shows what was actually
        // thrown.
        assertTrue(error!!.message!!, error.message!!.contains("not initialized"))
        // Without mediation there are no smart floors and no mediation type.
        assertNull(GarsavanSdk.smartFloors)
        assertNull(DependencyContainer.mediationType)

        // A later call with MAX upgrades; it keeps the first config even when handed another one.
        GarsavanSdk.init(app, config.copy(internalUserId = "other-user"), GarsavanMediationInfo(GarsavanMediationType.MAX, "max-key"))
        val ads = GarsavanSdk.ads
        assertSame(DependencyContainer.garsavanAds, ads)
        assertEquals(GarsavanMediationType.MAX, DependencyContainer.mediationType)
        // The "other-user" id from the second call is ignored.
        assertEquals("sdk-test-user", DependencyContainer.getInternalUserId())
        // Polls until the mediation initializer's state reads true.
        eventually("mediation SDK started") { DependencyContainer.mediationInitializer.initializationState.value }
        // The user group arrives only after mediation has started.
        assertEquals(GarsavanUserGroup.TRIAL, GarsavanSdk.smartFloors?.userGroup)
    }
}

/** The config comes before the mediation SDK: a holdout user's first load is a holdout load. */
@RunWith(RobolectricTestRunner::class)
class HoldoutLoadRightAfterInitTest {
    @Test
    fun firstLoadOnceTheMediationSdkIsUpIsAHoldoutLoad() {
        // startSdk returns the backend it started, which the test stops at the end.
        val backend = startSdk(GarsavanMediationType.MAX, "holdout-user")
        eventually("mediation SDK started") { DependencyContainer.mediationInitializer.initializationState.value }
        assertEquals(GarsavanUserGroup.HOLDOUT, GarsavanSdk.smartFloors?.userGroup)
        val load = Calls()
        GarsavanSdk.ads.loadRewarded("publisher-reward", load)
        eventually("rewarded load") { load.lines.isNotEmpty() }
        // Exactly one callback line is expected.
        assertEquals(listOf("loaded publisher-reward"), load.lines)
        backend.stop()
    }
}
