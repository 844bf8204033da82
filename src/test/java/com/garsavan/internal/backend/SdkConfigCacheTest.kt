package com.garsavan.internal.backend

import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.eventually
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.stubs.backend.LocalBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 8: with the backend down, init in MAX mode starts from the config a previous fetch cached. */
@RunWith(RobolectricTestRunner::class)
class SdkConfigCacheTest {
    @Test
    fun backendDownUsesCachedConfig() {
        val user = "t2-cache-user"
        val backend = LocalBackend()
        val url = backend.start()
        // A previous run's fetch, kept where the SDK keeps it.
        val earlier = runBlocking {
            val response = ConfigApiClient("test-key", "example-app", url) { RemoteDebugLog.Noop }
                .fetchConfig(buildJsonObject { put("internalUserId", user) })
            ConfigCache(LocalStorageImpl(RuntimeEnvironment.getApplication()), SystemTimeProvider(), user).save(response)
            response
        }
        backend.stop()

        // In the foreground no flush runs, so events don't go on to the fixed fallback hosts.
        setForeground(true)
        initSdkMax(url, user)
        val repo = DependencyContainer.configRepository
        eventually("cached config") { repo.isInitialized && repo.strategy != null }
        assertEquals(InitOutcome.CACHE, repo.initOutcome)
        assertEquals(earlier.requestId, repo.requestId)
        assertEquals("inter-fallback", repo.strategy?.inSession?.get(INTER)?.fallback?.adUnitId)
        assertEquals(1, backend.configRequests().size)
    }
}
