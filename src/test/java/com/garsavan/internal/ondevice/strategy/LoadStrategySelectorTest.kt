/*
 * Tests LoadStrategySelector with a FloorModelSource whose loader counts its calls and waits on a
 * gate, a fake config repository, and a conflict checker driven by a set of unit ids. Each test
 * admits a strategy that has in-session and on-device interstitial blocks, then reads resolve for
 * each format and the reason in runningStrategy. The gate holds a model load open so the Undecided
 * state can be seen, loadTimeout fires the load timeout on demand, and the session var starts a
 * new SDK session.
 */
package com.garsavan.internal.ondevice.strategy

import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.internal.strategy.AdUnitConfigConflict
import com.garsavan.ads.internal.strategy.Strategy
import com.garsavan.ads.internal.strategy.StrategyParseResult
import com.garsavan.ads.internal.strategy.StrategyParser
import com.garsavan.internal.backend.ModelApiClient
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.LoadStrategyAdUnit
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.ondevice.DownloadedModelStore
import com.garsavan.internal.ondevice.ModelFiles
import com.garsavan.internal.ondevice.floor.FakeEngine
import com.garsavan.internal.ondevice.floor.FloorModelLoadResult
import com.garsavan.internal.ondevice.floor.FloorModelSource
import com.garsavan.internal.ondevice.floor.floorModel
import com.garsavan.internal.ondevice.floor.outputs
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.SdkSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How LoadStrategySelector chooses between the on-device model, the in-session block and fallback-only. */
@RunWith(RobolectricTestRunner::class)
class LoadStrategySelectorTest {
    /**
     * Gives DownloadedModelStore a fresh directory for each test.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * A local HTTP server that stands behind the model URL.
     */
    private val files = ModelFiles()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The loaded model carries the same served URL the strategy names, so the selector can match
     * the two.
     */
    private val model = floorModel(FakeEngine { outputs(1f) }, files.url("m.json"))
    /**
     * Completed at first, so loads finish at once; a test that wants a load to hang replaces it
     * before admitting, and the loader reads the var each time it runs.
     */
    private var gate = CompletableDeferred(Unit)
    /**
     * Counts loader calls; one load across two sessions shows the model was not fetched again.
     */
    private var loads = 0
    /**
     * Read by the session supplier on each call, so setting it to 2 starts a new session.
     */
    private var session = 1L
    /**
     * Any ad unit id added here is reported by the conflict checker as configured in another role.
     */
    private val conflicting = mutableSetOf<String>()
    /**
     * Completes only when a test completes it, which makes the selector's load timeout fire.
     */
    private val loadTimeout = CompletableDeferred<Unit>()
    private val config = FakeConfig()

    /**
     * Lazy, because the TemporaryFolder rule is applied after field initialisers run, and
     * newFolder only works once it has been.
     */
    private val selector by lazy {
        val store = DownloadedModelStore(folder.newFolder(), ModelApiClient("key", "app"))
        // The loader counts itself, waits on the current gate, then always returns the shared
        // model.
        val source = FloorModelSource(store, { _, _ -> loads++; gate.await(); FloorModelLoadResult.Loaded(model) }, scope)
        LoadStrategySelector(
            scope, config, source, { SdkSession(session, 0, 0) },
            { units -> units.flatMap { (f, list) -> list.filter { it.adUnitId in conflicting }.map { AdUnitConfigConflict(f, it.adUnitId, false, true) } } },
            { f, unit -> LoadStrategyAdUnit.of(f, unit, true, true) },
            { RemoteDebugLog.Noop },
            { loadTimeout.await() },
        )
    }

    /**
     * A minimal repository; admit's apply callback is what sets strategy.
     */
    private class FakeConfig : ConfigRepository {
        override var strategy: Strategy? = null
        override val isInitialized = true
        override val isHoldout = false
        override val requestId = "r"
        override val initOutcome: InitOutcome? = null
        override val strategyUpdates = MutableStateFlow(0)
        override val mediationSettings: MediationSettings? = null
        override suspend fun initialize(): InitOutcome? = null
        override suspend fun getStrategy() = strategy
        override suspend fun refreshCache() = Unit
    }

    /** In-session and on-device blocks for interstitials; the model URL as given (an http one is rejected). */
    private fun strategy(modelUrl: String = files.url("m.json").replace("http:", "https:")): Strategy {
        // Both blocks cover only interstitials, with distinct fallback and high-CPM unit ids so
        // conflicts can target each one.
        val json = """{"inSession": {"interstitial": {"fallback": {"adUnitId": "is-fb"}, "highCpmAdUnits": [{"adUnitId": "is-hi"}]}},
            "onDevice": {"modelUrl": "$modelUrl", "extras": [0.5, 0.0], "inferenceSampleRate": 1.0,
            "interstitial": {"fallback": {"adUnitId": "od-fb"}, "highCpmAdUnits": [{"adUnitId": "od-hi"}]}}}"""
        // Parsing must succeed; a rejected strategy would fail the cast.
        val parsed = (StrategyParser.parse("r", json) as StrategyParseResult.Parsed).strategy
        // The local model server speaks plain http.
        return parsed.copy(onDevice = parsed.onDevice?.copy(modelUrl = files.url("m.json")))
    }

    /**
     * Admits through the selector and stores the strategy only when the selector calls apply; the
     * tests count the size of the list it returns.
     */
    private suspend fun admit(strategy: Strategy) = selector.admitStrategy(strategy) { config.strategy = strategy }

    /**
     * Polls every 10 ms and fails the test after 5 s.
     */
    private suspend fun until(check: () -> Boolean) = withTimeout(5_000) { while (!check()) delay(10) }

    /**
     * The class names of what resolve gives for interstitial and rewarded, in that order.
     */
    private fun kinds() = listOf(INTER, REWARD).map { selector.resolve(it)::class.simpleName }

    @After
    fun tearDown() {
        // Cancels any pending load before the model server stops.
        scope.cancel()
        files.close()
    }

    @Test
    fun readyModelRunsUnlessItsUnitsConflict() = runBlocking {
        // Replaced before admitting, so the model load hangs until the test completes it.
        gate = CompletableDeferred()
        admit(strategy())
        // While the model loads, interstitials are Undecided; rewarded, which has no on-device
        // block, runs in session.
        assertEquals(listOf("Undecided", "InSession"), kinds())
        gate.complete(Unit)
        // Completing the gate lets the load finish and turns interstitials to the model.
        until { selector.resolve(INTER) is FormatStrategy.OnDevice }
        assertEquals(
            "INTER=onDevice,REWARD=inSession;reason=modelReady;units=od-fb(b2b=true,retry=true),od-hi(b2b=true,retry=true)",
            selector.runningStrategy.toString(),
        )
        // Units created in another role: the in-session block, then only the fallback.
        conflicting += "od-hi"
        // One conflicting on-device unit sends interstitials back to the in-session block.
        assertEquals(listOf("InSession", "InSession"), kinds())
        conflicting += "is-fb"
        // Once an in-session unit conflicts too, interstitials get only a fallback unit.
        assertEquals(listOf("FallbackOnly", "InSession"), kinds())
        assertEquals(LoadStrategyReason.INCOMPATIBLE_AD_UNITS, selector.runningStrategy!!.reason)
    }

    @Test
    fun fallbackTurnsTheModelOffForTheSession() = runBlocking {
        admit(strategy())
        until { selector.resolve(INTER) is FormatStrategy.OnDevice }
        // A snapshot of the change counter, to prove later that exactly one change happened.
        val changes = selector.changes.value
        // A fallback of a model no longer running changes nothing.
        selector.reportFallback(FloorDecision.Fallback(OnDeviceFallbackReason.TIMEOUT, null, "late"), floorModel(FakeEngine { outputs(1f) }))
        // The fallback names a model other than the running one, so nothing changes.
        assertEquals(changes, selector.changes.value)

        // A fallback from the running model turns the model off, and its reason becomes the
        // strategy's reason.
        selector.reportFallback(FloorDecision.Fallback(OnDeviceFallbackReason.INVALID_OUTPUT, null, "error 1"), model)
        assertEquals(listOf("InSession", "InSession"), kinds())
        assertEquals(LoadStrategyReason.INVALID_OUTPUT, selector.runningStrategy!!.reason)
        assertEquals(changes + 1, selector.changes.value)

        // The same model stays off when re-admitted in this session, and runs again in the next.
        assertEquals(1, admit(strategy()).size)
        // Re-admitted in the same session, the model stays off.
        assertEquals("InSession", kinds()[0])
        session = 2
        // In session 2 the same strategy is admitted with nothing returned, and the model runs
        // again.
        assertEquals(0, admit(strategy()).size)
        until { selector.resolve(INTER) is FormatStrategy.OnDevice }
        // The loader ran once across both sessions.
        assertEquals(1, loads)
    }

    @Test
    fun loadThatDoesNotSettleInTimeOrABadBlockRunsInSession() = runBlocking {
        // The load is held open, then the timeout fires while it is still pending.
        gate = CompletableDeferred()
        admit(strategy())
        loadTimeout.complete(Unit)
        until { selector.runningStrategy!!.reason == LoadStrategyReason.LOAD_TIMEOUT }
        assertEquals("InSession", kinds()[0])
        // The load that finishes after the timeout is not taken.
        gate.complete(Unit)
        // Gives the late load time to land, so the assertion below shows it was ignored.
        delay(200)
        assertEquals(LoadStrategyReason.LOAD_TIMEOUT, selector.runningStrategy!!.reason)

        // An onDevice block the parser rejected (not https): no model, noted.
        assertEquals(1, admit(strategy(modelUrl = files.url("m.json"))).size)
        // The parser rejects an http model URL, so no model is loaded and the reason notes the bad
        // block.
        assertEquals(LoadStrategyReason.INVALID_STRATEGY, selector.runningStrategy!!.reason)
        assertEquals("InSession", kinds()[0])
    }
}
