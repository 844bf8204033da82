package com.garsavan.internal.di

import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.stubs.backend.LocalBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreServicesInitTest {
    private val backend = LocalBackend()

    @After
    fun stop() = backend.stop()

    @Test
    fun initOnAnApplicationBuildsTheCoreServicesWithoutFallbacks() {
        val app = RuntimeEnvironment.getApplication()
        val url = backend.start()
        val config = GarsavanInitConfig("example-api-key", "example-app", "core-user-1", mapOf(CustomDomain.PARAMETER to url))
        GarsavanInitConfig.androidIdUnavailable = true // as after a failed ANDROID_ID read

        GarsavanSdk.init(app, config)

        with(DependencyContainer) {
            // The persistent store, not the in-memory fallback, and the session manager writes to it
            // (its own fallback would keep a private in-memory store).
            assertTrue(storage is LocalStorageImpl)
            val session = runBlocking { sessionManager.currentSdkSession() }
            assertEquals(1L, session.sdkSessionCount)
            assertNotNull(runBlocking { storage.getString("garsavan_sessions") })
            assertEquals(0, runBlocking { sessionImpressions.read(session.sdkSessionCount) }.interstitial)
            assertTrue(connectivityMonitor.isOnline)
            assertFalse(applicationLifecycleObserver.isInForeground.value)
            // 1% sampling leaves this user out and the force property is unset.
            assertSame(RemoteDebugLog.Noop, remoteDebugLog)
        }
        // init reported the unreadable ANDROID_ID and cleared the flag.
        assertFalse(GarsavanInitConfig.androidIdUnavailable)
    }
}
