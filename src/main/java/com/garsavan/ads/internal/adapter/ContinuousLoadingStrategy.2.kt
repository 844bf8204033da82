/*
 * Keeps one fallback ad loaded per ad format, using a loop that runs on a coroutine scope built
 * from the given parent job. Each cycle picks a fallback unit according to what the strategy
 * resolver decides for the format, loads it, and holds the loaded ad in that format's FormatState
 * until it is consumed. openFallbackGate marks the first fallback answer for a format, whether
 * that is a fill, a no-fill, an error or a timeout. Every unit resolved in any branch is recorded
 * in lastFallbackUnits, but only the FallbackOnly branch reads it back.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.strategy.Strategy
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.strategy.FormatStrategy
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ContinuousLoadingStrategy(
    parentJob: Job = SupervisorJob(),
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
    private val strategyResolver: LoadStrategyResolver
) : LoadingStrategy {

    /**
     * Every loop checks scope.isActive, so cancelling parentJob ends the loops of all formats.
     */
    private val scope = CoroutineScope(parentJob)

    /**
     * A loop breaks as soon as its format has no entry here, so removing the entry stops that
     * format's loop at the start of its next cycle.
     */
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

    /** Publisher ad unit ids per format; the last fallback candidate when the strategy defines none. */
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    /** The last used fallback unit per format; FallbackOnly keeps loading it. */
    private val lastFallbackUnits = ConcurrentHashMap<GarsavanAdFormatType, AdUnit>()

    /**
     * Continuous fallback loop for a format. Each cycle waits for connectivity, resolves the
     * fallback ad unit freshly from the current strategy, loads it and parks a loaded ad until
     * it is shown or invalidated, then starts over. Without a fallback unit the loop idles;
     * no-fills and errors back off.
     */
    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (
            GarsavanAdInternal, GarsavanAdFormatType, Boolean, String, Int,
        ) -> Unit,
        onAdLoaded: () -> Unit
    ) {
        // Idle waits, no-fill backoff and error backoff all share this one manager, and only a
        // successful load resets it.
        val idleBackoffManager = BackoffManager()
        val idle = IdleBackoff(idleBackoffManager)
        // Makes sure the answer timeout is launched just once per loop, on the first cycle that
        // finds a fallback unit.
        var isFirstRun = true
        while (scope.isActive) {
            val state = formatStates[adFormatType] ?: break

            // Separates failures before a load (connectivity, resolution) from failures during a
            // load, because only the second kind opens the gate.
            var loadAttempted = false
            try {
                connectivityMonitor.awaitConnected()

                // Read again on every cycle, so each load uses the current id rather than the one
                // seen when the loop started.
                val adLoadId = adLoadIdRef.get()
                val wakeups = wakeupCount()

                // Resolve this cycle's fallback unit from the current strategy
                val strategy = configRepository.strategy
                // Becomes an empty string when there is no strategy.
                val requestId = strategy?.requestId.orEmpty()
                // OnDevice and Undecided copy the unit with isFallback = true, and Undecided falls
                // back to the in-session slots only when no on-device fallback exists.
                // FallbackOnly reuses the last resolved unit, so a format that was resolved before
                // keeps loading the same unit; only when none exists does it take the first
                // candidate without conflicts.
                val fallback = when (val format = strategyResolver.resolve(adFormatType)) {
                    is FormatStrategy.OnDevice -> format.format.fallback.copy(isFallback = true)

                    FormatStrategy.InSession -> {
                        val inSessionFormat = strategy?.inSession?.get(adFormatType)
                        slotsFor(inSessionFormat, publisherAdUnitIds[adFormatType]).fallback
                    }

                    FormatStrategy.Undecided ->
                        strategy?.onDevice?.formats?.get(adFormatType)?.fallback?.copy(isFallback = true)
                            ?: run {
                                val inSessionFormat = strategy?.inSession?.get(adFormatType)
                                slotsFor(inSessionFormat, publisherAdUnitIds[adFormatType]).fallback
                            }

                    FormatStrategy.FallbackOnly ->
                        lastFallbackUnits[adFormatType]
                            ?: firstCompatibleFallback(strategy, adFormatType)
                }?.also { lastFallbackUnits[adFormatType] = it }

                // With no unit, the loop idles using the wake-up count taken before resolution,
                // then continues, which re-checks the state and connectivity.
                if (fallback == null) {
                    idle.idle(
                        "No fallback ad unit for $adFormatType " +
                            "(no strategy ad units, no publisher id), waiting",
                        wakeups,
                    )
                    continue
                }
                idle.exitIdle()

                // Opens the gate once the timeout passes, even if the fallback never answers.
                if (isFirstRun) {
                    isFirstRun = false
                    // Uses the loop coroutine's own context, so the timer is its child and is
                    // cancelled together with the loop. If a real answer arrives first, the
                    // compareAndSet makes this call do nothing.
                    CoroutineScope(coroutineContext).launch {
                        delay(FALLBACK_ANSWER_TIMEOUT)
                        openFallbackGate(state, adFormatType, "no answer within $FALLBACK_ANSWER_TIMEOUT")
                    }
                }

                // Set before the load so that an exception thrown by loadAdUnit still counts as an
                // answer in the catch block.
                loadAttempted = true
                val loaded = loadAdUnit(
                    adUnit = fallback,
                    index = 0,
                    adFormatType = adFormatType,
                    adLoadId = adLoadId!!,
                    requestId = requestId,
                    trackAdSequentialCall = trackAdSequentialCall,
                )

                // A null result is a no-fill: it opens the gate, and the shared backoff grows
                // because reset is not called.
                if (loaded == null) {
                    openFallbackGate(state, adFormatType, "no fill")
                    val nextBackoffMillis = idleBackoffManager.getNextBackoffMillis()
                    GarsavanLogger.info(
                        "ContinuousLoadingStrategy",
                        "Fallback load failed for $adFormatType, backing off ${nextBackoffMillis}ms",
                    )
                    // A zero backoff skips the delay and retries right away.
                    if (nextBackoffMillis > 0) {
                        delay(nextBackoffMillis)
                    }
                    continue
                }

                // The ad is stored before the gate opens and before onAdLoaded, so anything
                // triggered by either of them can already see it.
                state.loadedFallbackAd = loaded.ad
                openFallbackGate(state, adFormatType, "filled")
                idleBackoffManager.reset()
                onAdLoaded()
                GarsavanLogger.info(
                    "ContinuousLoadingStrategy",
                    "Fallback ad loaded for $adFormatType, waiting for show"
                )

                // Park the fallback until it is shown or invalidated.
                parkWhileLoaded(loaded, state.fallbackShowSignal)
                // Cleared once parking returns, so a shown or invalidated ad is never handed out
                // again.
                state.loadedFallbackAd = null
                GarsavanLogger.info(
                    "ContinuousLoadingStrategy",
                    "Fallback ad shown or invalidated for $adFormatType, restarting cycle"
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the loop instead of being logged and retried
                // like an ordinary error.
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(
                    "ContinuousLoadingStrategy",
                    "Unexpected error in fallback loop for $adFormatType: ${e.message}",
                    e,
                )
                // Only an attempted load counts as a fallback answer.
                if (loadAttempted) openFallbackGate(state, adFormatType, "error")
                // Errors use the same backoff sequence as no-fills, so a mix of the two keeps
                // lengthening the delay.
                delay(idleBackoffManager.getNextBackoffMillis())
            }
        }
    }

    /**
     * The first fallback candidate (on-device fallback, in-session fallback, publisher id),
     * marked as fallback, whose ad unit config does not conflict with other formats.
     */
    private fun firstCompatibleFallback(
        strategy: Strategy?,
        adFormatType: GarsavanAdFormatType
    ): AdUnit? {
        // Candidates are ordered on-device, then in-session, then the publisher id wrapped as an
        // AdUnit, and missing ones are dropped.
        val candidates = listOfNotNull(
            strategy?.onDevice?.formats?.get(adFormatType)?.fallback,
            strategy?.inSession?.get(adFormatType)?.fallback,
            publisherAdUnitIds[adFormatType]?.let(::AdUnit),
        ).map { it.copy(isFallback = true) }
        // Each unit is checked alone in a one-format map. The method returns null when there are
        // no candidates or every candidate conflicts.
        return candidates.firstOrNull { unit ->
            this.adInstanceManager.adUnitConfigConflicts(
                mapOf(adFormatType to listOf(unit))
            ).isEmpty()
        }
    }

    /** Records the first fallback answer of the run; high CPM loading may start after it. */
    private fun openFallbackGate(state: FormatState, adFormatType: GarsavanAdFormatType, reason: String) {
        // The flag is only set to true here, so only the first answer of a run is logged and every
        // later call is a no-op.
        if (state.fallbackAnswered.compareAndSet(false, true)) {
            GarsavanLogger.info(
                "ContinuousLoadingStrategy",
                "First fallback response for $adFormatType ($reason), high CPM loading may start",
            )
        }
    }
}
