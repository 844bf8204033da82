/*
 * Wraps one AppLovin MAX interstitial ad unit as a FullscreenAd. The SDK object is built lazily on
 * first use, and at that point the listeners, expiration and review hooks and any parameters
 * gathered earlier are attached to it. loadAd hands two closures to PendingLoad.await. The first
 * resets per-load state and reports the forwarded request; the second sets or clears the
 * request-level floor and starts the SDK load. The callback object then calls resolve with Filled
 * or NoFill. Shows are installed through ShowSlotHolder, and each display, click, hide and revenue
 * event is emitted against the installed slot's ids. Load latency is timed from forward to the SDK
 * callback under loadTimerLock.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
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
 * adProvider replaces the default SDK construction when supplied, and elapsedRealtime and
 * timeSource feed the load timer and PendingLoad. The bid floors are mutable because
 * updateBidFloor rewrites them between loads.
 */
internal class ApplovinInterstitialAd(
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
    private val adProvider: (() -> MaxInterstitialAd)? = null,
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
    // Parameters accumulated before the SDK object exists (pre-create); applied
    // inside the lazy once `ad` is built. The setters write straight through
    // `ad` afterwards, so `ad` is the single source of truth after creation.
    private var initialExtraParameters: Map<String, String?> = emptyMap(),
    private var initialLocalExtraParameters: Map<String, Any?> = emptyMap(),
    timeSource: TimeSource = TimeSource.Monotonic,
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
) : FullscreenAd {
    @Volatile
    override var requestSlot: Int? = null
    override var loadedAdUnitIds: List<String>? = null

    @Volatile
    override var inferenceStamp: InferenceStamp? = null

    @Volatile
    override var historyRecordId: String? = null

    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()
    // These read the backing fields that the forward step of loadAd writes, so both are empty
    // strings until the first forwarded load.
    override val requestId: String get() = _requestId
    override val adLoadId: String get() = _adLoadId
    // The supplier is called on every read, so the value can change while the instance is alive.
    override val backToBackEnabled: Boolean get() = isBackToBackEnabled()
    override val autoRetryEnabled: Boolean get() = !disableAutoRetry

    val loadShowCallback: MaxAdListener
    val revenueCallback: MaxAdRevenueListener

    // One callbacks instance serves as both listeners, so load, show and revenue events all read
    // and write the same outer fields.
    init {
        val callbacks = ApplovinCallbacks()
        loadShowCallback = callbacks
        revenueCallback = callbacks
    }

    // Whether the request-level bid floor parameter is currently set on the SDK object.
    private var hasAppliedOverrideBidFloor = false

    // This lock guards loadForwardedAtElapsedMs and sdkLatencyMs, which are written both on the
    // load path and from SDK callbacks.
    private val loadTimerLock = Any()

    private val adFormatType = GarsavanAdFormatType.INTER
    private val pendingLoad = PendingLoad(timeSource)
    // The holder receives a lambda for _adLoadId, so it reads the current load id rather than the
    // empty value present at construction.
    private val shows = ShowSlotHolder(adUnitId, { _adLoadId }, remoteDebugLog, pendingLoad)

    // The count is bumped only on a load failure that arrives with no load waiting, so each such
    // failure produces a new value for collectors.
    private val _invalidationCount = MutableStateFlow(0)
    override val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    // The first access from isReady, loadAd's start step, showAd, toString or a parameter setter
    // creates the SDK object. Kotlin's default lazy is synchronized, so it is built once.
    private val ad by lazy {
        val interstitialAd = adProvider?.invoke() ?: MaxInterstitialAd(adUnitId, context)
        interstitialAd.setListener(loadShowCallback)
        interstitialAd.setRevenueListener(revenueCallback)
        interstitialAd.setExpirationListener { expiredAd, reloadedAd ->
            GarsavanLogger.info(
                TAG,
                "onExpiredAdReloaded: ${interstitialAd.adUnitId} " +
                    "(revenue ${expiredAd.revenue} -> ${reloadedAd.revenue})",
            )
            // The SDK replaced the expired creative, so revenue, network and the other getters now
            // describe the reloaded ad.
            maxAdInfo = reloadedAd
            // The SDK swapped in a reloaded creative, so this unit's history
            // record no longer applies.
            historyRecordId = null
            // Both ads are tagged with the current _requestId and _adLoadId, so the report is
            // attributed to the load that is active when the swap happens.
            expirationReporter?.report(
                adFormatType,
                expiredAd.toGarsavanAdInternal(_requestId, _adLoadId, overrideBidFloor, adFormatType.name).toGarsavanAd(),
                reloadedAd.toGarsavanAdInternal(_requestId, _adLoadId, overrideBidFloor, adFormatType.name).toGarsavanAd(),
            )
        }

        // This is set before applyInitialParameters runs, so a pre-create publisher value for the
        // same key overwrites it, which matches the "last writer wins" log.
        if (disableAutoRetry) {
            interstitialAd.setExtraParameter("disable_auto_retries", "true")
        }
        // The review hook is attached only when a reporter is supplied. It tags the ad with the
        // ids current at callback time, not at creation.
        reviewReporter?.let { reporter ->
            interstitialAd.setAdReviewListener { creativeId, reviewedAd ->
                reporter.report(
                    creativeId,
                    reviewedAd.toGarsavanAdInternal(requestId, adLoadId),
                )
            }
        }

        // Publisher parameters go on last, after every Garsavan-set listener and parameter.
        applyInitialParameters(interstitialAd)
        interstitialAd
    }

    /**
     * Applies the extra and local extra parameters collected before the SDK
     * object existed, then drops them.
     */
    private fun applyInitialParameters(target: MaxInterstitialAd) {
        // This skips the debug log when nothing was queued before creation.
        if (initialExtraParameters.isEmpty() && initialLocalExtraParameters.isEmpty()) {
            return
        }
        GarsavanLogger.debug(
            TAG,
            "Applying ${initialExtraParameters.size} extra / " +
                "${initialLocalExtraParameters.size} local extra pre-create parameter(s) to " +
                adUnitId,
        )
        initialExtraParameters.forEach { (key, value) ->
            logIfGarsavanManagedKey(key)
            target.setExtraParameter(key, value)
        }
        initialLocalExtraParameters.forEach { (key, value) ->
            target.setLocalExtraParameter(key, value)
        }
        // The maps are emptied so a later call cannot reapply stale values, since every later
        // setter writes straight to the SDK object.
        initialExtraParameters = emptyMap()
        initialLocalExtraParameters = emptyMap()
    }

    /**
     * Logs when a publisher extra parameter uses a key Garsavan also sets:
     * [overrideBidFloorKey] (the request-level bid floor), or
     * `disable_auto_retries` when [disableAutoRetry] is set.
     */
    private fun logIfGarsavanManagedKey(key: String) {
        // A null overrideBidFloorKey never equals a non-null key, so without a configured key only
        // the auto-retry branch can log.
        if (key == overrideBidFloorKey) {
            GarsavanLogger.debug(
                TAG,
                "Publisher extra parameter '$key' collides with Garsavan's request-level bid " +
                    "floor for $adUnitId; Garsavan overwrites it on loads with a configured floor",
            )
        } else if (key == "disable_auto_retries" && disableAutoRetry) {
            GarsavanLogger.debug(
                TAG,
                "Publisher extra parameter '$key' collides with Garsavan's per-unit configuration " +
                    "for $adUnitId; last writer wins",
            )
        }
    }

    // Formatted with Locale.ROOT so the decimal separator is always a dot
    // ("191,00" -> "191.00").
    private fun overrideBidFloorParameter(floor: Double?): String? =
        if (floor != null && overrideBidFloorKey != null) {
            // Values are rounded to two decimals, for example 1.234 becomes "1.23" and 0.5 becomes
            // "0.50". The forward step parses this string back, so the reported floor reflects the
            // rounding.
            String.format(Locale.ROOT, "%.2f", floor)
        } else {
            null
        }

    override val revenue: Double? get() = maxAdInfo?.revenue
    override val networkName: String? get() = maxAdInfo?.networkName
    override val placementTag: String? get() = maxAdInfo?.placement
    override val adFormat: String get() = adFormatType.name
    override val creativeId: String? get() = maxAdInfo?.creativeId
    // When no ad has loaded, the latency of the last load error is used, and the result is null if
    // neither exists.
    override val latency: Long?
        get() = maxAdInfo?.requestLatencyMillis ?: maxAdLoadErrorInfo?.requestLatencyMillis
    override val sdkLatencyMillis: Long?
        get() = synchronized(loadTimerLock) { sdkLatencyMs }
    // Blank SDK strings are turned into null here and in the two similar getters below.
    override val networkPlacement: String? get() = maxAdInfo?.networkPlacement?.takeIf { it.isNotBlank() }
    override val revenuePrecision: String? get() = maxAdInfo?.revenuePrecision?.takeIf { it.isNotBlank() }
    override val waterfallInfo: GarsavanAdWaterfallInfo? get() = maxAdInfo?.waterfall?.toGarsavanWaterfallInfo()
    override val dspName: String? get() = maxAdInfo?.dspName?.takeIf { it.isNotBlank() }

    // The override floor takes priority, for example overrideBidFloor=2.5 gives
    // "overrideBidFloor=2.5". Otherwise bidFloor is shown.
    private val bidFloorInfo: String
        get() = overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=$bidFloor"
    // This forces creation of the SDK object if it does not yet exist.
    override val isReady: Boolean get() = ad.isReady

    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let {
            "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
        }
    override val loadError: GarsavanAdError?
        get() = maxAdLoadErrorInfo?.toGarsavanAdError(adUnitId)
    override val showErrorMsg: String? get() = maxAdShowErrorInfo?.message

    // The new values only take effect at the next forward step, which snapshots overrideBidFloor.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override suspend fun loadAd(
        adLoadId: String,
        requestId: String,
        onForward: (ForwardedRequest) -> Unit,
    ): LoadOutcome {
        // The forward step captures snapshot and the start step reuses it, so the floor that is
        // reported and the floor that is sent always match, even if updateBidFloor runs in
        // between. forwardedAt is kept so clearLoadTimer can recognise this call's own timing.
        var snapshot: Double? = null
        var forwardedAt: Long? = null

        // Per-load fields are reset here, before the SDK load starts, so stale ad, error or id
        // values never mix with the new request.
        val forward: () -> Unit = {
            // Fresh load, so blank the last creative we observed to avoid
            // serving stale details
            maxAdInfo = null
            maxAdLoadErrorInfo = null
            maxAdShowErrorInfo = null
            _requestId = requestId
            _adLoadId = adLoadId
            snapshot = overrideBidFloor
            synchronized(loadTimerLock) {
                sdkLatencyMs = null
                // Clearing sdkLatencyMs and stamping the start under one lock keeps readers from
                // pairing an old latency with a new load.
                forwardedAt = elapsedRealtime()
                loadForwardedAtElapsedMs = forwardedAt
            }
            // Reports the override floor as it will be sent: the formatted
            // parameter value, or null when none is set.
            onForward(ForwardedRequest(bidFloor, overrideBidFloorParameter(snapshot)?.toDouble()))
        }
        // The parameter is non-null only when both a floor and a key exist. If there is no floor,
        // the key is cleared only when an earlier load set it. For example, one load with 1.5
        // sends "1.50", and a following load with no override sends null for the key.
        val start: () -> Unit = {
            // Sets or clears the request-level bid floor parameter right
            // before starting the SDK load.
            val parameter = overrideBidFloorParameter(snapshot)
            if (overrideBidFloorKey != null && parameter != null) {
                GarsavanLogger.info(
                    TAG,
                    "Setting request level bid floor for ${ad.adUnitId} ($overrideBidFloorKey=$snapshot)",
                )
                ad.setExtraParameter(overrideBidFloorKey, parameter)
                hasAppliedOverrideBidFloor = true
            } else if (hasAppliedOverrideBidFloor && overrideBidFloorKey != null) {
                ad.setExtraParameter(overrideBidFloorKey, null)
                hasAppliedOverrideBidFloor = false
            }
            ad.loadAd()
        }

        // The outcome comes back once a callback resolves the pending load, or as Ignored when the
        // load is refused.
        var outcome = pendingLoad.await(forward, start)
        if (outcome == LoadOutcome.Ignored) {
            GarsavanLogger.debug(
                TAG,
                "Load ignored for ${adUnitId}: an ad from this unit is showing",
            )
            // Try the load once more when the show holder allows it.
            if (shows.loadRefused()) {
                outcome = pendingLoad.await(forward, start)
            }
        }
        // The timer is cleared only if it still holds this call's own stamp, so a measurement from
        // a load forwarded later is not lost.
        if (outcome == LoadOutcome.Ignored) {
            clearLoadTimer(forwardedAt)
        }
        return outcome
    }

    // The slot snapshots the current ids, floor, fallback flag, consent and history record, so
    // later show events are attributed to this load even after a new load changes those fields.
    override fun showAd(activity: Activity, placementId: String?, customData: String?): ShowSlot {
        // Installs a show slot for the current load and shows the ad through it.
        return shows.install(
            ShowSlot(requestId, adLoadId, overrideBidFloor, isFallback, consentSnapshot, historyRecordId),
        ) {
            ad.showAd(placementId, customData, activity)
        }
    }

    override fun destroy() {
    }

    // This logs any key collision, then writes through the SDK object, creating it if needed.
    override fun setExtraParameter(key: String, value: String?) {
        logIfGarsavanManagedKey(key)
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        ad.setLocalExtraParameter(key, value)
    }

    // isReady() is called here, so printing the object creates the SDK ad if it does not exist
    // yet.
    override fun toString(): String =
        "ApplovinInterstitialAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', " +
            "adFormat='$adFormat', isReady=$isReady)"

    // As an inner class, these callbacks update the enclosing adapter's fields directly.
    private inner class ApplovinCallbacks : MaxAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(ad: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: $adUnitId ($bidFloorInfo)")
            maxAdInfo = ad
            stopLoadTimer()
            // If resolve returns false, no load is waiting for this fill.
            if (!pendingLoad.resolve(LoadOutcome.Filled)) {
                // A fill with no load waiting: the last history record no
                // longer matches the ad this unit would serve, so clear it,
                // and hand the fill to a held holdout load if there is one.
                historyRecordId = null
                // Delivery counts only when the holder exists and returns true.
                val delivered = heldHoldoutLoads?.deliverFill(
                    adFormatType, adUnitId, this@ApplovinInterstitialAd.toGarsavanAd(),
                ) == true
                GarsavanLogger.info(
                    TAG,
                    "Fill arrived with no load waiting for $adUnitId, not reported" +
                        if (delivered) "; delivered to the held holdout load" else "",
                )
            }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId ($bidFloorInfo), error: ${error.message}")
            maxAdLoadErrorInfo = error
            stopLoadTimer()
            if (!pendingLoad.resolve(LoadOutcome.NoFill)) {
                // A failure with no load waiting: release the show gate, hand
                // the failure to a held holdout load if there is one, and
                // signal invalidation.
                pendingLoad.showEnded()
                val delivered = heldHoldoutLoads?.deliverFailure(
                    adFormatType, adUnitId, error.toGarsavanAdError(adUnitId),
                ) == true
                GarsavanLogger.warn(
                    TAG,
                    "Unsolicited load failure for $adUnitId, signaling invalidation" +
                        if (delivered) "; delivered to the held holdout load" else "",
                )
                _invalidationCount.update { it + 1 }
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: $adUnitId ($bidFloorInfo), error: ${error.message}")
            maxAdShowErrorInfo = error
            // Show events are mapped with the installed slot's ids and floor, not the adapter's
            // current ones.
            shows.emit { slot ->
                ShowEvent.Failed(
                    ad.toGarsavanAdInternal(slot.requestId, slot.adLoadId, slot.overrideBidFloor),
                    error.toGarsavanAdError(adUnitId),
                )
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: $adUnitId ($bidFloorInfo)")
            // The displayed ad replaces maxAdInfo, so the getters describe what was actually
            // shown.
            maxAdInfo = ad
            shows.emit { slot ->
                ShowEvent.Success(ad.toGarsavanAdInternal(slot.requestId, slot.adLoadId, slot.overrideBidFloor))
            }
        }

        override fun onAdClicked(ad: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: $adUnitId ($bidFloorInfo)")
            shows.emit { slot ->
                ShowEvent.Clicked(ad.toGarsavanAdInternal(slot.requestId, slot.adLoadId, slot.overrideBidFloor))
            }
        }

        override fun onAdHidden(ad: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: $adUnitId ($bidFloorInfo)")
            shows.emit { slot ->
                ShowEvent.Hidden(ad.toGarsavanAdInternal(slot.requestId, slot.adLoadId, slot.overrideBidFloor))
            }
        }

        override fun onAdRevenuePaid(ad: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: $adUnitId ($bidFloorInfo), revenue=${ad.revenue}")
            shows.emit { slot ->
                ShowEvent.Revenue(ad.toGarsavanAdInternal(slot.requestId, slot.adLoadId, slot.overrideBidFloor))
            }
        }
    }

    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }

    // Written only by the forward step of loadAd, and read through requestId and adLoadId.
    @Volatile
    private var _requestId: String = ""

    @Volatile
    private var _adLoadId: String = ""

    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    /** Elapsed-realtime timestamp at which the in-flight load was forwarded; null when none is timed. */
    private var loadForwardedAtElapsedMs: Long? = null

    /** SDK-side latency of the last timed load. */
    private var sdkLatencyMs: Long? = null

    /** Stops the current load-latency measurement, if one is in flight. */
    private fun stopLoadTimer() {
        synchronized(loadTimerLock) {
            loadForwardedAtElapsedMs?.let { forwardedAt ->
                loadForwardedAtElapsedMs = null
                // The latency is the time from forward to callback, floored at zero. For example,
                // forwarded at 1000 and called back at 1350 gives 350. Clearing the stamp means a
                // second callback for the same load does not overwrite the value.
                sdkLatencyMs = (elapsedRealtime() - forwardedAt).coerceAtLeast(0L)
            }
        }
    }

    /** Discards measurement for calls that never became the pending SDK load. */
    private fun clearLoadTimer(forwardedAt: Long?) {
        synchronized(loadTimerLock) {
            // Only the stamp this call itself wrote is discarded, and a null forwardedAt, meaning
            // forward never ran, changes nothing.
            if (forwardedAt != null && forwardedAt == loadForwardedAtElapsedMs) {
                loadForwardedAtElapsedMs = null
            }
        }
    }
}
