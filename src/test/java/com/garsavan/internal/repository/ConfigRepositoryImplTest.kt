/*
 * Tests ConfigRepositoryImpl against a ScriptedServer whose reply comes from the swappable answer
 * function, with a clock moved by hand. Each repo() builds a new repository over the same storage,
 * so a second instance sees what the first one cached. The server's hit count, and request ids r1,
 * r2 and so on taken from the call counter, show which refreshes reached the network.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType.MAX
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.ScriptedServer
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorageImpl
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 8: ConfigRepositoryImpl's time to live, retry interval, cache and refused key rules. */
@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryImplTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One storage shared by every repository in a test, so the cache outlives a single instance.
     */
    private val storage = LocalStorageImpl(app, "t2-config")
    /**
     * The clock starts at 1,000,000 ms and moves only through advance.
     */
    private val now = AtomicLong(1_000_000L)
    private val time = TimeProvider { now.get() }
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Each list passed to onAdUnitIds, in order.
     */
    private val deliveredIds = mutableListOf<List<String>>()
    /**
     * Numbers server calls; answer uses the number to build request ids.
     */
    private val calls = AtomicInteger()
    /**
     * By default every call succeeds with request id r plus the call number.
     */
    private var answer: (Int) -> Pair<Int, String> = { 200 to body("r$it") }
    private val server = ScriptedServer { answer(calls.incrementAndGet()) }

    /**
     * Every body has a 60 s time to live and unit ids x and inter-a; the default strategy adds
     * inter-b.
     */
    private fun body(id: String, holdout: Boolean = false, strategy: String = STRATEGY) =
        """{"requestId":"$id","holdout":$holdout,"cacheTtlSeconds":60,"adUnitIds":["x","inter-a"],"strategy":$strategy}"""

    /**
     * smartFloorStrategyAdmit applies each strategy at once and reports nothing; the other
     * providers return fixed values so only the server and the clock vary.
     */
    private fun repo(user: String = "u1"): ConfigRepositoryImpl {
        val sessions = SessionManager(storage, time)
        return ConfigRepositoryImpl(
            configApiClient = ConfigApiClient("k", "example-app", server.url) { RemoteDebugLog.Noop },
            cache = ConfigCache(storage, time, user), mediationType = MAX, internalUserId = user,
            sdkVersion = "2.6.0", unitySdkVersion = null, timeZone = TimeZone.getTimeZone("UTC"), locale = Locale.US,
            timeProvider = time,
            deviceInfoProvider = DeviceInfoProvider(app, sessions, CachedGaidProvider(DefaultGaidProvider(app), scope)),
            isOnline = { true }, connectionType = { "wifi" }, initLatencyMs = { null }, consentSnapshot = { ConsentSnapshot() },
            sessionSource = sessions, historyCallback = { emptyList() }, adNetworkCountry = { null },
            uniqueIdGenerator = { "id" }, logProvider = { RemoteDebugLog.Noop },
            smartFloorStrategyAdmit = { _, apply -> apply(); emptyList() },
            onAdUnitIds = { deliveredIds += it }, runningHint = { null },
        )
    }

    /**
     * Moves the clock forward by seconds times 1000 ms.
     */
    private fun advance(seconds: Long) = now.addAndGet(seconds * 1000)

    /**
     * Stops the server and cancels the scope after each test.
     */
    @After fun stop() {
        server.stop()
        scope.cancel()
    }

    @Test
    fun refreshFollowsTtlAndRetryInterval() = runBlocking {
        val repo = repo()
        // A successful first fetch gives FRESH.
        assertEquals(InitOutcome.FRESH, repo.initialize())
        // The delivered ids are the response's x and inter-a plus inter-b from the strategy.
        assertEquals(listOf(listOf("x", "inter-a", "inter-b")), deliveredIds)
        // At 30 s the 60 s time to live has not run out, so the refresh makes no request.
        advance(30)
        repo.refreshCache()
        assertEquals(1, server.hits.get())

        advance(31) // past the 60 s time to live
        repo.refreshCache()
        // Call 2 replaces both the config and its strategy.
        assertEquals("r2", repo.requestId)
        assertEquals("r2", repo.strategy?.requestId)
        // After init and one refresh the update count is 2.
        assertEquals(2, repo.strategyUpdates.value)
        assertEquals(1, deliveredIds.size) // same ids are not handed out again

        // A failed refresh keeps the config and waits the retry interval before the next try.
        answer = { 500 to "" }
        // At 61 s past the last fetch, call 3 gets a 500; the refresh 10 s later falls inside the
        // retry interval and is not sent.
        advance(61)
        repo.refreshCache()
        advance(10)
        repo.refreshCache()
        assertEquals(3, server.hits.get())
        // The failed refresh kept the r2 config.
        assertEquals("r2", repo.requestId)

        // A malformed strategy leaves the strategy in use.
        answer = { 200 to body("r$it", strategy = """{"inSession":5}""") }
        // Call 4 succeeds, so the request id moves to r4, but its strategy is malformed and the r2
        // strategy stays.
        advance(61)
        repo.refreshCache()
        assertEquals("r4", repo.requestId)
        assertEquals("r2", repo.strategy?.requestId)
    }

    @Test
    fun cacheIsPerUserAndReplacedByNextFetch() = runBlocking {
        // The first fetch marks the user as holdout and is cached.
        answer = { 200 to body("r$it", holdout = true) }
        repo().initialize()
        // With the server failing, a new repository falls back to the cache and reports CACHE.
        answer = { 503 to "" }
        val cached = repo()
        assertEquals(InitOutcome.CACHE, cached.initialize())
        assertEquals("r1", cached.requestId)
        assertTrue(cached.isHoldout)
        // The cached strategy still holds the high-CPM unit from the first fetch.
        assertEquals("inter-b", cached.strategy?.inSession?.get(INTER)?.highCpmAdUnits?.single()?.adUnitId)

        // The cache belongs to u1 only, so u2 has nothing to load when the server fails.
        val otherUser = repo("u2")
        assertNull(otherUser.initialize())
        assertFalse(otherUser.isInitialized)

        // A cached config is refreshed at the next chance, whatever its age.
        answer = { 200 to body("r$it") }
        // Refreshing the cached instance fetches again, and the new config replaces both the
        // outcome and the holdout flag.
        advance(61)
        cached.refreshCache()
        assertEquals(InitOutcome.FRESH, cached.initOutcome)
        assertFalse(cached.isHoldout)
    }

    @Test
    fun refusedKeyDropsConfigAndCache() = runBlocking {
        val repo = repo()
        repo.initialize()
        // A 401 on the next refresh drops the config, the strategy and the stored cache.
        answer = { 401 to "" }
        advance(61)
        repo.refreshCache()
        assertFalse(repo.isInitialized)
        assertNull(repo.strategy)
        assertNull(ConfigCache(storage, time, "u1").load())

        val next = repo()
        // The new repository asks once (call 3), gets 401 again and stays empty.
        assertNull(next.initialize())
        advance(3600)
        next.refreshCache()
        assertEquals(3, server.hits.get()) // a refused key is not asked again
    }

    /**
     * An interstitial in-session block: fallback inter-a and one high-CPM unit inter-b with bid
     * floor 2.5.
     */
    private companion object {
        const val STRATEGY = """{"inSession":{"interstitial":{"fallback":{"adUnitId":"inter-a"},"highCpmAdUnits":[{"adUnitId":"inter-b","bidFloor":2.5}]}}}"""
    }
}
