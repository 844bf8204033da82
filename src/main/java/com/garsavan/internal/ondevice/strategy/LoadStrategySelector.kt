/*
 * Chooses, per ad format, between the remote strategy's in-session slots and the on-device floor
 * model. Each strategy the ConfigRepository receives is admitted here first: its onDevice block
 * (when valid) starts the model download and load, and the format reads Undecided until the load
 * settles or times out. A ready model runs the format's on-device block unless its ad units conflict
 * with instances already created; then, as when the model is off, the in-session block runs, and
 * when that conflicts too only the fallback loads. An on-device fallback turns the model off for the
 * rest of the SDK session. Every change bumps [changes].
 */
package com.garsavan.internal.ondevice.strategy

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.strategy.AdUnitConfigConflict
import com.garsavan.ads.internal.strategy.Strategy
import com.garsavan.internal.backend.model.LoadStrategyAdUnit
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.ondevice.floor.FloorModel
import com.garsavan.internal.ondevice.floor.FloorModelLoadResult
import com.garsavan.internal.ondevice.floor.FloorModelSource
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.CurrentSdkSessionSource
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Each fits() check hands adUnitConfigConflictsProvider a map holding a single format, and an
 * empty conflict list counts as a fit. The delay function is injected, so the load timeout can be
 * driven from outside, and remoteLog is called anew for each warning sent.
 */
internal class LoadStrategySelector(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val modelSource: FloorModelSource,
    private val sessionSource: CurrentSdkSessionSource,
    private val adUnitConfigConflictsProvider: (Map<GarsavanAdFormatType, List<AdUnit>>) -> List<AdUnitConfigConflict>,
    private val adUnitFlagsProvider: (GarsavanAdFormatType, AdUnit) -> LoadStrategyAdUnit,
    private val remoteLog: () -> RemoteDebugLog,
    private val delay: suspend (Long) -> Unit,
    private val loadTimeoutMs: Long = LOAD_TIMEOUT_MS,
) : LoadStrategyResolver {

    /** The model side of the admitted strategy. */
    private sealed interface ModelState {
        /**
         * The reason stays until the next admission or settle and is what runningStrategy reports
         * while the model is off.
         */
        data class Off(val reason: LoadStrategyReason) : ModelState
        /**
         * The attempt number ties a pending load and its timer to the admission that started them;
         * settle drops any result whose attempt no longer matches the current Loading state.
         */
        data class Loading(val attempt: Int) : ModelState
        /**
         * resolve uses this model only while its modelUrl equals the URL of the strategy currently
         * in the repository.
         */
        data class Ready(val model: FloorModel) : ModelState
    }

    /** What runs now, per format, with the model's reason and the running ad units' flags. */
    data class RunningStrategy(
        val formats: Map<GarsavanAdFormatType, String>,
        val reason: LoadStrategyReason,
        val adUnits: List<LoadStrategyAdUnit>,
    ) {
        /**
         * Renders as, for example,
         * "INTER=onDevice,REWARD=inSession;reason=<wireName>;units=u1(b2b=true,retry=false)".
         */
        override fun toString(): String =
            formats.entries.joinToString(",") { "${it.key}=${it.value}" } + ";reason=${reason.wireName};units=" +
                adUnits.joinToString(",") { "${it.adUnitId}(b2b=${it.backToBackEnabled},retry=${it.autoRetryEnabled})" }
    }

    /**
     * Every change adds one, so each change yields a new value even though StateFlow conflates
     * equal ones.
     */
    private val changeCount = MutableStateFlow(0)
    override val changes: StateFlow<Int> = changeCount.asStateFlow()

    /**
     * Writes happen under synchronized(this); resolve and runningStrategy read it without the
     * lock, so it is volatile.
     */
    @Volatile private var modelState: ModelState = ModelState.Off(LoadStrategyReason.NOT_ENABLED)
    private var attempts = 0
    /**
     * The session count seen at the last admission, or null when it could not be read;
     * reportFallback copies it into demotion.
     */
    private var admittedSession: Long? = null
    /** The model turned off by a fallback: its URL, the session that happened in, and why. */
    private var demotion: Triple<String, Long?, LoadStrategyReason>? = null

    /** Readies the model [strategy] asks for, applies it and returns notes for the log. */
    suspend fun admitStrategy(strategy: Strategy, apply: () -> Unit): List<String> {
        val notes = mutableListOf<String>()
        // A session that cannot be read becomes null; demotion then matches only a fallback
        // recorded with a null session as well.
        val session = try {
            sessionSource.currentSdkSession().sdkSessionCount
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        val onDevice = strategy.onDevice
        // State is decided and the model load is started under the lock, but the result is awaited
        // outside it. pending holds the attempt number and the load, or null when nothing is to
        // load.
        val pending = synchronized(this) {
            admittedSession = session
            // A demotion blocks only the same model URL in the same session. For example, after a
            // fallback recorded as (urlA, 5), a strategy naming urlA stays off in session 5 but
            // loads again in session 6 or under another URL.
            val demoted = demotion?.takeIf { onDevice != null && it.first == onDevice.modelUrl && it.second == session }
            when {
                // A rejected onDevice block wins over every other case, even when a valid-looking
                // block is present.
                strategy.onDeviceRejection != null -> {
                    val rejection = strategy.onDeviceRejection
                    notes += "onDevice block rejected (${rejection.reason} at ${rejection.pointer})"
                    modelState = ModelState.Off(LoadStrategyReason.INVALID_STRATEGY)
                    null
                }
                onDevice == null -> {
                    modelState = ModelState.Off(LoadStrategyReason.NOT_ENABLED)
                    null
                }
                demoted != null -> {
                    notes += "on-device model stays off for this session after a fallback"
                    modelState = ModelState.Off(demoted.third)
                    null
                }
                else -> {
                    // Loading again lifts any earlier demotion, since neither the URL nor the
                    // session matched it.
                    demotion = null
                    val attempt = ++attempts
                    modelState = ModelState.Loading(attempt)
                    attempt to modelSource.load(onDevice.modelUrl, onDevice.extras.size)
                }
            }
        }
        // modelState is already set before apply() publishes the strategy, so a reader that sees
        // the new strategy also sees its model state.
        apply()
        changed()
        pending?.let { (attempt, load) ->
            val timer = scope.launch {
                delay(loadTimeoutMs)
                settle(attempt, null)
            }
            // Whichever of the two settles comes first wins. The load path cancels the timer, and
            // a late load result finds the state no longer Loading(attempt) and is ignored.
            scope.launch {
                val result = load.await()
                timer.cancel()
                settle(attempt, result)
            }
        }
        return notes
    }

    private fun settle(attempt: Int, result: FloorModelLoadResult?) {
        val next = when (result) {
            null -> ModelState.Off(LoadStrategyReason.LOAD_TIMEOUT)
            is FloorModelLoadResult.Loaded -> ModelState.Ready(result.model)
            is FloorModelLoadResult.Failed -> ModelState.Off(LoadStrategyReason.of(result.failure))
            is FloorModelLoadResult.DownloadFailed -> ModelState.Off(LoadStrategyReason.DOWNLOAD_FAILED)
        }
        synchronized(this) {
            // The comparison is by value. A newer admission, a fallback, or the other settle for
            // the same attempt makes this call a no-op, with no log and no change bump.
            if (modelState != ModelState.Loading(attempt)) return
            modelState = next
        }
        // Off states are warned about both locally and remotely; with a null result the detail
        // names the timeout instead of a failure message.
        if (next is ModelState.Off) {
            val detail = when (result) {
                is FloorModelLoadResult.Failed -> result.message
                is FloorModelLoadResult.DownloadFailed -> result.message
                else -> "no model within ${loadTimeoutMs}ms"
            }
            GarsavanLogger.warn(TAG, "Floor model unavailable (${next.reason.wireName}): $detail")
            remoteLog().warn(code = "floor_model_unavailable", message = "${next.reason.wireName}: $detail")
        } else {
            GarsavanLogger.info(TAG, "Floor model ready")
        }
        changed()
    }

    /**
     * With no strategy, the result is InSession. The onDevice block applies only when the block
     * names this format and its fallback plus high-CPM units fit. Loading gives Undecided, Ready
     * gives OnDevice, and Off falls through to the in-session block. A missing in-session entry
     * gives InSession, and conflicting units give FallbackOnly.
     */
    override fun resolve(format: GarsavanAdFormatType): FormatStrategy {
        val strategy = configRepository.strategy ?: return FormatStrategy.InSession
        val onDevice = strategy.onDevice
        val onDeviceFormat = onDevice?.formats?.get(format)
        if (onDevice != null && onDeviceFormat != null && fits(format, listOf(onDeviceFormat.fallback) + onDeviceFormat.highCpmAdUnits)) {
            when (val state = modelState) {
                is ModelState.Loading -> return FormatStrategy.Undecided
                is ModelState.Ready -> return if (state.model.modelUrl == onDevice.modelUrl) {
                    FormatStrategy.OnDevice(onDeviceFormat, state.model, onDevice)
                } else {
                    FormatStrategy.Undecided
                }
                is ModelState.Off -> Unit
            }
        }
        val inSession = strategy.inSession[format] ?: return FormatStrategy.InSession
        return if (fits(format, listOfNotNull(inSession.fallback) + inSession.highCpmAdUnits)) {
            FormatStrategy.InSession
        } else {
            FormatStrategy.FallbackOnly
        }
    }

    /**
     * The identity check (!==) ignores reports about any model other than the exact instance now
     * ready, such as one from an earlier admission. Recording admittedSession lets admitStrategy
     * keep this URL off for the rest of that session.
     */
    override fun reportFallback(decision: FloorDecision.Fallback, model: FloorModel) {
        synchronized(this) {
            if ((modelState as? ModelState.Ready)?.model !== model) return
            val reason = LoadStrategyReason.of(decision.reason)
            modelState = ModelState.Off(reason)
            demotion = Triple(model.modelUrl, admittedSession, reason)
        }
        GarsavanLogger.warn(TAG, "On-device floor model off for this session (${decision.reason.wireName}): ${decision.message}")
        remoteLog().warn(code = "floor_model_fallback", message = "${decision.reason.wireName}: ${decision.message}")
        changed()
    }

    /** The current choice per fullscreen format; null before any strategy. */
    val runningStrategy: RunningStrategy?
        get() {
            val strategy = configRepository.strategy ?: return null
            val chosen = FORMATS.associateWith { resolve(it) }
            // Off reports its own reason. Otherwise the reason is MODEL_READY when any format is
            // on-device or undecided, and INCOMPATIBLE_AD_UNITS when every format ended in-session
            // or fallback-only despite a loading or ready model.
            val reason = when (val state = modelState) {
                is ModelState.Off -> state.reason
                else -> if (chosen.values.any { it is FormatStrategy.OnDevice || it == FormatStrategy.Undecided }) {
                    LoadStrategyReason.MODEL_READY
                } else {
                    LoadStrategyReason.INCOMPATIBLE_AD_UNITS
                }
            }
            // Flags come only from units of the chosen running block; Undecided and FallbackOnly
            // formats add none.
            val adUnits = chosen.flatMap { (format, choice) ->
                val units = when (choice) {
                    is FormatStrategy.OnDevice -> listOf(choice.format.fallback) + choice.format.highCpmAdUnits
                    FormatStrategy.InSession -> strategy.inSession[format]?.let { listOfNotNull(it.fallback) + it.highCpmAdUnits }.orEmpty()
                    else -> emptyList()
                }
                units.map { adUnitFlagsProvider(format, it) }
            }
            return RunningStrategy(chosen.mapValues { kindName(it.value) }, reason, adUnits)
        }

    private fun fits(format: GarsavanAdFormatType, units: List<AdUnit>): Boolean =
        adUnitConfigConflictsProvider(mapOf(format to units)).isEmpty()

    private fun changed() = changeCount.update { it + 1 }

    private fun kindName(choice: FormatStrategy): String = when (choice) {
        is FormatStrategy.OnDevice -> "onDevice"
        FormatStrategy.InSession -> "inSession"
        FormatStrategy.Undecided -> "undecided"
        FormatStrategy.FallbackOnly -> "fallbackOnly"
    }

    companion object {
        private const val TAG = "LoadStrategySelector"
        /** How long a format waits for the model before running in-session. */
        const val LOAD_TIMEOUT_MS = 20_000L
        /**
         * Only these two formats appear in runningStrategy; other formats are still answered by
         * resolve.
         */
        private val FORMATS = listOf(GarsavanAdFormatType.INTER, GarsavanAdFormatType.REWARD)
    }
}
