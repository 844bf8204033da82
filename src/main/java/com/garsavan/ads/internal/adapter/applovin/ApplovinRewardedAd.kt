/*
 * Wraps one AppLovin MAX rewarded ad unit behind the FullscreenAd contract. A load goes through
 * loadAd, which hands two steps to PendingLoad: the first resets the previous results, records the
 * ids and the forward time and reports the request, and the second writes the request-level floor
 * parameter and starts the MAX load. The suspended call resumes when a callback in
 * ApplovinCallbacks resolves it. Those callbacks also fill the volatile fields that the getters
 * read. Show events go through ShowSlotHolder to the slot that showAd installed, and fills or
 * failures that no load is waiting for go to held holdout loads or raise invalidationCount.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.ForwardedRequest
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.HeldHoldoutLoads
import com.garsavan.ads.internal.adapter.LoadOutcome
import com.garsavan.ads.internal.adapter.PendingLoad
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.ShowSlot
import com.garsavan.ads.internal.adapter.ShowSlotHolder
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.ondevice.strategy.InferenceStamp
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * adProvider, when given, replaces MaxRewardedAd.getInstance. The two initial parameter maps are
 * buffered until the MAX instance first exists. The two clocks can be injected so that timing can
 * be driven from outside.
 */
@Suppress("LongParameterList")
internal class ApplovinRewardedAd(
    override val adUnitId: String,
    internal val disableAutoRetry: Boolean,
    private val isBackToBackEnabled: () -> Boolean = { true },
    override var overrideBidFloor: Double?,
    private val overrideBidFloorKey: String? = null,
    override var bidFloor: Double,
    override val isFallback: Boolean = false,
    context: Context,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val expirationReporter: AppLovinExpirationReporter? = null,
    private val heldHoldoutLoads: HeldHoldoutLoads? = null,
    private val adProvider: (() -> MaxRewardedAd)? = null,
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
    private var initialExtraParameters: Map<String, String?> = emptyMap(),
    private var initialLocalExtraParameters: Map<String, Any?> = emptyMap(),
    timeSource: TimeSource = TimeSource.Monotonic,
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
) : FullscreenAd {

    // Created on first use: wires the listeners and applies the pre-create parameters.
    private val ad: MaxRewardedAd by lazy {
        // Any read of ad runs this block, including isReady, toString, setExtraParameter and the
        // load path, so that read also creates the MAX instance.
        val instance = adProvider?.invoke() ?: MaxRewardedAd.getInstance(adUnitId, context)
        instance.setListener(loadShowCallback)
        instance.setRevenueListener(revenueCallback)
        // The reloaded ad replaces the stored info so that revenue and network getters describe
        // it. historyRecordId is cleared so that the new ad is not tied to the old ad's record.
        // Both ads are reported with the ids that are current at that moment.
        instance.setExpirationListener { old, newAd ->
            GarsavanLogger.info(
                TAG,
                "onExpiredAdReloaded: ${instance.adUnitId} (revenue ${old.revenue} -> ${newAd.revenue})"
            )
            maxAdInfo = newAd
            historyRecordId = null
            expirationReporter?.report(
                adFormatType,
                old.toGarsavanAdInternal(_requestId, _adLoadId, overrideBidFloor, adFormatType.name).toGarsavanAd(),
                newAd.toGarsavanAdInternal(_requestId, _adLoadId, overrideBidFloor, adFormatType.name).toGarsavanAd(),
            )
        }
        // Set before applyInitialParameters runs, so a publisher pre-create value for the same key
        // overwrites it; logIfGarsavanManagedKey reports that case.
        if (disableAutoRetry) {
            instance.setExtraParameter("disable_auto_retries", "true")
        }
        if (reviewReporter != null) {
            // requestId and adLoadId are read when the review arrives, not when the listener is
            // registered, so they follow the latest load.
            instance.setAdReviewListener { creativeId, impressionAd ->
                reviewReporter.report(creativeId, impressionAd.toGarsavanAdInternal(requestId, adLoadId))
            }
        }
        applyInitialParameters(instance)
        instance
    }
    override val backToBackEnabled: Boolean
        get() = isBackToBackEnabled()

    override val autoRetryEnabled: Boolean
        get() = !disableAutoRetry

    override val requestId: String
        get() = _requestId

    override val adLoadId: String
        get() = _adLoadId
    override val revenue: Double?
        get() = maxAdInfo?.revenue

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val placementTag: String?
        get() = maxAdInfo?.placement

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    // Falls back to the failure's latency when there is no ad. Each load clears both objects, so
    // the value belongs to the latest load.
    override val latency: Long?
        get() = maxAdInfo?.requestLatencyMillis
            ?: maxAdLoadErrorInfo?.requestLatencyMillis

    // Stays null from each forward until the first load callback stops the timer.
    override val sdkLatencyMillis: Long?
        get() = synchronized(loadTimerLock) { sdkLatencyMs }

    // A blank string from MAX is reported as null, and the same holds for revenuePrecision and
    // dspName.
    override val networkPlacement: String?
        get() = maxAdInfo?.networkPlacement?.takeIf { it.isNotBlank() }

    override val revenuePrecision: String?
        get() = maxAdInfo?.revenuePrecision?.takeIf { it.isNotBlank() }

    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = maxAdInfo?.waterfall?.toGarsavanWaterfallInfo()

    override val dspName: String?
        get() = maxAdInfo?.dspName?.takeIf { it.isNotBlank() }

    override val isReady: Boolean
        get() = ad.isReady

    // Example: a message "No fill" with a latency of 1500 ms gives "No fill. Latency 1.5s".
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let { adError ->
            "${adError.message}. Latency ${adError.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
        }

    override val loadError: GarsavanAdError?
        get() = maxAdLoadErrorInfo?.toGarsavanAdError(adUnitId)

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.let { adError -> adError.message }

    // Only stores the values; the next loadAd picks them up in prepareLoad, and a load already
    // running keeps the floor it took.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    // Applies the parameters supplied before the MAX instance existed, once.
    private fun applyInitialParameters(instance: MaxRewardedAd) {
        if (initialExtraParameters.isEmpty() && initialLocalExtraParameters.isEmpty()) return
        GarsavanLogger.debug(
            TAG,
            "Applying ${initialExtraParameters.size} extra / ${initialLocalExtraParameters.size} local extra pre-create parameter(s) to $adUnitId",
        )
        initialExtraParameters.forEach { (key, value) ->
            logIfGarsavanManagedKey(key)
            instance.setExtraParameter(key, value)
        }
        initialLocalExtraParameters.forEach { (key, value) ->
            instance.setLocalExtraParameter(key, value)
        }
        initialExtraParameters = emptyMap()
        initialLocalExtraParameters = emptyMap()
    }

    // Only logs; the publisher's value is still written. The floor key is written again by
    // startLoad on each load that has a floor.
    private fun logIfGarsavanManagedKey(key: String) {
        if (overrideBidFloorKey != null && key == overrideBidFloorKey) {
            GarsavanLogger.debug(
                TAG,
                "Publisher extra parameter '$key' collides with Garsavan's request-level bid floor for $adUnitId; Garsavan overwrites it on loads with a configured floor",
            )
        } else if (key == "disable_auto_retries" && disableAutoRetry) {
            GarsavanLogger.debug(
                TAG,
                "Publisher extra parameter '$key' collides with Garsavan's per-unit configuration for $adUnitId; last writer wins",
            )
        }
    }

    // Locale.ROOT keeps '.' as the decimal separator whatever the device locale. Example: 0.256
    // gives "0.26" and 1.5 gives "1.50". Returns null when there is no floor or no key, so nothing
    // is written and ForwardedRequest gets no override.
    private fun overrideBidFloorParameter(floor: Double?): String? =
        if (floor != null && overrideBidFloorKey != null) {
            String.format(Locale.ROOT, "%.2f", floor)
        } else {
            null
        }

    // Used only in callback logs; it names the override when one is set and the plain floor
    // otherwise.
    private val bidFloorInfo: String
        get() = "overrideBidFloor=$overrideBidFloor".takeIf { overrideBidFloor != null } ?: "bidFloor=$bidFloor"

    private val adFormatType: GarsavanAdFormatType = GarsavanAdFormatType.REWARD
    @Volatile
    private var _requestId: String = ""
    @Volatile
    private var _adLoadId: String = ""

    // Records whether the floor key is currently set on the MAX instance, so that a later load
    // without a floor knows it must clear it.
    private var hasAppliedOverrideBidFloor: Boolean = false

    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    override var requestSlot: Int? = null

    @Volatile
    override var historyRecordId: String? = null

    @Volatile
    override var inferenceStamp: InferenceStamp? = null

    override var loadedAdUnitIds: List<String>? = null

    // Both names point at the same ApplovinCallbacks object.
    val loadShowCallback: MaxRewardedAdListener
    val revenueCallback: MaxAdRevenueListener

    init {
        // One listener object serves both the load/show and the revenue callbacks.
        val callbacks = ApplovinCallbacks()
        loadShowCallback = callbacks
        revenueCallback = callbacks
    }

    private val loadTimerLock = Any()
    @Volatile
    private var maxAdInfo: MaxAd? = null
    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null
    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null
    // Non-null only between a forward and the first load callback after it; read and written only
    // under loadTimerLock, together with sdkLatencyMs.
    private var loadForwardedAtElapsedMs: Long? = null
    private var sdkLatencyMs: Long? = null

    private val pendingLoad = PendingLoad(timeSource)
    // ShowSlotHolder shares pendingLoad and reads _adLoadId through a lambda, so it always sees
    // the current load id.
    private val shows = ShowSlotHolder(adUnitId, { _adLoadId }, remoteDebugLog, pendingLoad)

    // Incremented only for load failures that no pending load claimed.
    private val _invalidationCount = MutableStateFlow(0)
    override val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    // Returns the outcome that PendingLoad.await produces from the two steps below. An Ignored
    // outcome is retried once, and only if shows.loadRefused() returns true.
    override suspend fun loadAd(
        adLoadId: String,
        requestId: String,
        onForward: (ForwardedRequest) -> Unit,
    ): LoadOutcome {
        // Captured by both lambdas. prepareLoad writes them, and startLoad and the Ignored cleanup
        // read them.
        var resolvedOverrideBidFloor: Double? = null
        var forwardedAt: Long? = null
        // Clears the previous ad and errors so the getters cannot show a stale fill. The floor is
        // copied here so that an updateBidFloor call between the two steps cannot change what this
        // request uses.
        val prepareLoad: () -> Unit = {
            maxAdInfo = null
            maxAdLoadErrorInfo = null
            maxAdShowErrorInfo = null
            _requestId = requestId
            _adLoadId = adLoadId
            resolvedOverrideBidFloor = overrideBidFloor
            synchronized(loadTimerLock) {
                sdkLatencyMs = null
                val now = elapsedRealtime()
                forwardedAt = now
                loadForwardedAtElapsedMs = now
            }
            onForward(ForwardedRequest(bidFloor, overrideBidFloorParameter(resolvedOverrideBidFloor)?.toDouble()))
        }
        val startLoad: () -> Unit = {
            val instance = ad
            val floor = resolvedOverrideBidFloor
            val floorParameter = overrideBidFloorParameter(floor)
            if (overrideBidFloorKey != null && floorParameter != null) {
                GarsavanLogger.info(
                    TAG,
                    "Setting request level bid floor for ${instance.adUnitId} ($overrideBidFloorKey=$floor)",
                )
                instance.setExtraParameter(overrideBidFloorKey, floorParameter)
                hasAppliedOverrideBidFloor = true
            } else if (hasAppliedOverrideBidFloor && overrideBidFloorKey != null) {
                instance.setExtraParameter(overrideBidFloorKey, null)
                hasAppliedOverrideBidFloor = false
            }
            instance.loadAd()
        }

        var outcome = pendingLoad.await(prepareLoad, startLoad)
        // The second await repeats both steps, so the reset and the forward report happen again
        // for the retry.
        if (outcome == LoadOutcome.Ignored) {
            GarsavanLogger.debug(TAG, "Load ignored for $adUnitId: an ad from this unit is showing")
            if (shows.loadRefused()) {
                outcome = pendingLoad.await(prepareLoad, startLoad)
            }
        }

        // forwardedAt is null if prepareLoad never ran. clearLoadTimer leaves the timer alone when
        // a newer forward now owns it.
        if (outcome == LoadOutcome.Ignored) {
            clearLoadTimer(forwardedAt)
        }
        return outcome
    }

    // Only the first callback after a forward measures latency; later callbacks find the start
    // time null and return. Example: forwarded at 10000 and called back at 10350 gives 350. A
    // negative difference is clamped to 0.
    private fun stopLoadTimer() {
        synchronized(loadTimerLock) {
            val forwardedAt = loadForwardedAtElapsedMs ?: return
            loadForwardedAtElapsedMs = null
            sdkLatencyMs = (elapsedRealtime() - forwardedAt).coerceAtLeast(0L)
        }
    }

    // Drops the running timer only if it still belongs to the given forward.
    private fun clearLoadTimer(forwardedAt: Long?) {
        synchronized(loadTimerLock) {
            if (forwardedAt != null && loadForwardedAtElapsedMs == forwardedAt) {
                loadForwardedAtElapsedMs = null
            }
        }
    }

    // The slot copies the ids, floor, consent and history record at show time. Callbacks build
    // their events from the slot, so a show keeps these ids even if a later load changes
    // _adLoadId. The result is whatever shows.install returns.
    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?,
    ): ShowSlot = shows.install(
        ShowSlot(
            requestId,
            adLoadId,
            overrideBidFloor,
            isFallback,
            consentSnapshot,
            historyRecordId,
        ),
    ) { ad.showAd(placementId, customData, activity) }

    override fun destroy() {
    }

    // This creates the MAX instance if it does not exist yet. A value written under the floor key
    // is replaced by startLoad on the next load that has a floor.
    override fun setExtraParameter(key: String, value: String?) {
        logIfGarsavanManagedKey(key)
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        ad.setLocalExtraParameter(key, value)
    }

    // Implements both MAX listener interfaces. Load callbacks settle pendingLoad, and display,
    // click, reward, hide and revenue callbacks become ShowEvents through shows.emit.
    private inner class ApplovinCallbacks : MaxRewardedAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: $adUnitId ($bidFloorInfo)")
            // The ad info is stored and the timer stopped before resolving, so a caller resumed by
            // the Filled outcome already sees the fill and its latency.
            maxAdInfo = maxAd
            stopLoadTimer()
            if (!pendingLoad.resolve(LoadOutcome.Filled)) {
                // No load is waiting for this fill; only a held holdout load can take it.
                historyRecordId = null
                // toGarsavanAd is built from this wrapper, so it carries the maxAdInfo stored just
                // above.
                val delivered = heldHoldoutLoads?.deliverFill(adFormatType, adUnitId, this@ApplovinRewardedAd.toGarsavanAd())
                GarsavanLogger.info(
                    TAG,
                    "Fill arrived with no load waiting for $adUnitId, not reported" +
                        if (delivered == true) "; delivered to the held holdout load" else "",
                )
            }
        }

        /**
         * The adUnitId parameter shadows the property, so the log and the error conversion use the
         * id MAX passes in.
         */
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId ($bidFloorInfo), error: ${error.message}")
            maxAdLoadErrorInfo = error
            stopLoadTimer()
            // When no load claims the failure, pendingLoad.showEnded() is called, the failure is
            // offered to a held holdout load, and invalidationCount goes up.
            if (!pendingLoad.resolve(LoadOutcome.NoFill)) {
                pendingLoad.showEnded()
                val delivered = heldHoldoutLoads?.deliverFailure(adFormatType, adUnitId, error.toGarsavanAdError(adUnitId))
                GarsavanLogger.warn(
                    TAG,
                    "Unsolicited load failure for $adUnitId, signaling invalidation" +
                        if (delivered == true) "; delivered to the held holdout load" else "",
                )
                _invalidationCount.update { it + 1 }
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: $adUnitId ($bidFloorInfo), error: ${error.message}")
            // Stored so that showErrorMsg can report it; the event itself carries the slot's ids
            // and floor.
            maxAdShowErrorInfo = error
            shows.emit {
                ShowEvent.Failed(
                    ad.toGarsavanAdInternal(requestId = it.requestId, adLoadId = it.adLoadId, overrideBidFloor = it.overrideBidFloor),
                    error.toGarsavanAdError(adUnitId),
                )
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: $adUnitId ($bidFloorInfo)")
            // The ad info is replaced with the displayed ad, so the revenue and network getters
            // follow what was actually shown.
            maxAdInfo = maxAd
            shows.emit {
                ShowEvent.Success(maxAd.toGarsavanAdInternal(requestId = it.requestId, adLoadId = it.adLoadId, overrideBidFloor = it.overrideBidFloor))
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: $adUnitId ($bidFloorInfo)")
            shows.emit {
                ShowEvent.Clicked(maxAd.toGarsavanAdInternal(requestId = it.requestId, adLoadId = it.adLoadId, overrideBidFloor = it.overrideBidFloor))
            }
        }

        /**
         * Like the other show callbacks, the event takes its ids from the slot, not from the
         * current load.
         */
        override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
            GarsavanLogger.info(TAG, "onUserRewarded: $adUnitId ($bidFloorInfo)")
            shows.emit {
                ShowEvent.Reward(maxAd.toGarsavanAdInternal(requestId = it.requestId, adLoadId = it.adLoadId, overrideBidFloor = it.overrideBidFloor))
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: $adUnitId ($bidFloorInfo)")
            shows.emit {
                ShowEvent.Hidden(maxAd.toGarsavanAdInternal(requestId = it.requestId, adLoadId = it.adLoadId, overrideBidFloor = it.overrideBidFloor))
            }
        }

        /**
         * Each paid-revenue callback emits its own Revenue event through the slot.
         */
        override fun onAdRevenuePaid(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: $adUnitId ($bidFloorInfo), revenue=${maxAd.revenue}")
            shows.emit {
                ShowEvent.Revenue(
                    maxAd.toGarsavanAdInternal(
                        requestId = it.requestId,
                        adLoadId = it.adLoadId,
                        overrideBidFloor = it.overrideBidFloor,
                    ),
                )
            }
        }
    }

    // Reading isReady here creates the MAX instance if it does not exist yet.
    override fun toString(): String {
        return "ApplovinRewardedAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }

    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }
}
