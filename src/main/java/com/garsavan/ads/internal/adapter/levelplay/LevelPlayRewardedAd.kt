/*
 * Adapts a LevelPlay rewarded ad to the FullscreenAd contract. loadAd prepares state and starts an
 * SDK load through PendingLoad, which suspends until the listener resolves it with Filled or
 * NoFill. showAd installs a ShowSlot in ShowSlotHolder. Display, failure, click, reward, close and
 * impression-revenue callbacks are then emitted as ShowEvents carrying that slot's request id,
 * load id and bid floor. Listener callbacks store the latest LevelPlayAdInfo and errors in
 * volatile fields that back the data getters, and the impression listener is registered in init
 * and removed in destroy.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.app.Activity
import android.content.Context
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.ForwardedRequest
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.LoadOutcome
import com.garsavan.ads.internal.adapter.PendingLoad
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.ShowSlot
import com.garsavan.ads.internal.adapter.ShowSlotHolder
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.ondevice.strategy.InferenceStamp
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Wraps a LevelPlay rewarded ad as a [FullscreenAd].
 * Data getters stay null until a load or show callback delivers them.
 */
class LevelPlayRewardedAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    private val adProvider: () -> com.unity3d.mediation.rewarded.LevelPlayRewardedAd = {
        if (overrideBidFloor != null) {
            // Inside this default lambda, overrideBidFloor is the constructor argument. Because
            // rewardedAd calls the provider once, a later updateBidFloor does not change the
            // config of the SDK object already built.
            val config = com.unity3d.mediation.rewarded.LevelPlayRewardedAd.Config.Builder()
                .setBidFloor(overrideBidFloor)
                .build()
            com.unity3d.mediation.rewarded.LevelPlayRewardedAd(adUnitId, config)
        } else {
            com.unity3d.mediation.rewarded.LevelPlayRewardedAd(adUnitId)
        }
    },
    private val onCountryReceived: ((countryCode: String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = { LevelPlay.addImpressionDataListener(it) },
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = { LevelPlay.removeImpressionDataListener(it) },
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
    timeSource: TimeSource = TimeSource.Monotonic,
) : FullscreenAd {

    companion object {
        private const val TAG = "LevelPlayRewardedAd"
    }

    override val adFormat: String = GarsavanAdFormatType.REWARD.name

    // Loads wait on pendingLoad; the show slot holder uses it as its gate.
    private val pendingLoad = PendingLoad(timeSource)
    // The holder gets a lambda for the load id, so it reads the current _adLoadId on each use
    // instead of the value at construction; it shares pendingLoad with loadAd.
    private val shows = ShowSlotHolder(
        adUnitId,
        { _adLoadId },
        remoteDebugLog,
        pendingLoad,
    )

    // The value is fixed at 0; nothing in this class writes to it.
    override val invalidationCount: StateFlow<Int> =
        MutableStateFlow(0).asStateFlow()

    // Only the stored values change; an SDK ad object that already exists keeps the floor it was
    // created with.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override suspend fun loadAd(
        adLoadId: String,
        requestId: String,
        @Suppress("UNUSED_PARAMETER") onForward: (ForwardedRequest) -> Unit,
    ): LoadOutcome {
        // Clears the previous load's info and errors and records the new ids, so getters do not
        // report stale data from an earlier load; PendingLoad.await receives it together with
        // start.
        val prepare = {
            adInfo = null
            levelPlayLoadError = null
            showError = null
            _requestId = requestId
            _adLoadId = adLoadId
        }
        // Touching rewardedAd here creates the SDK object on the first load and attaches the
        // listener before loadAd runs.
        val start = { rewardedAd.loadAd() }
        val outcome = pendingLoad.await(prepare, start)
        // Filled and NoFill come back directly; only Ignored goes on to the retry check.
        if (outcome != LoadOutcome.Ignored) return outcome
        GarsavanLogger.debug(TAG, "Load ignored for $adUnitId: an ad from this unit is showing")
        // When the show slot reports the load as refused, run it once more.
        if (shows.loadRefused()) {
            return pendingLoad.await(prepare, start)
        }
        return outcome
    }

    // The slot takes the ids, override floor, fallback flag and consent as they are when showAd is
    // called, and later show events report those values. The SDK show call is passed as a lambda
    // for the holder to run.
    override fun showAd(activity: Activity, placementId: String?, customData: String?): ShowSlot = shows.install(
        ShowSlot(requestId, adLoadId, overrideBidFloor, isFallback, consentSnapshot),
    ) { rewardedAd.showAd(activity, placementId) }

    // Unregisters the listener that init added to the global LevelPlay impression listeners, so
    // this instance stops receiving impression callbacks.
    override fun destroy() {
        removeImpressionListener(impressionDataListener)
    }

    // LevelPlay has no extra-parameter API here; the key is only logged.
    override fun setExtraParameter(key: String, value: String?) {
        GarsavanLogger.warn(TAG, "setExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    // Same no-op as setExtraParameter.
    override fun setLocalExtraParameter(key: String, value: Any?) {
        GarsavanLogger.warn(TAG, "setLocalExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    // Reading isReady here creates the lazy SDK ad if it does not exist yet.
    override fun toString(): String =
        "LevelPlayRewardedAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"

    // Created on first access from loadAd, showAd, isReady or toString. The listener is set before
    // any SDK call can use the object.
    private val rewardedAd: com.unity3d.mediation.rewarded.LevelPlayRewardedAd by lazy {
        adProvider().apply { setListener(createListener()) }
    }

    private fun createListener() = object : LevelPlayRewardedAdListener {
        // The info is stored even when no load is waiting, so getters can still return it; only
        // the Filled result is dropped.
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            this@LevelPlayRewardedAd.adInfo = adInfo
            adInfo.notifyCountry(onCountryReceived)
            if (!pendingLoad.resolve(LoadOutcome.Filled)) {
                GarsavanLogger.info(TAG, "Fill arrived with no load waiting for $adUnitId, not reported")
            }
        }

        // The error backs loadError and loadErrorMsg until the next load's prepare clears it.
        override fun onAdLoadFailed(adError: LevelPlayAdError) {
            levelPlayLoadError = adError
            pendingLoad.resolve(LoadOutcome.NoFill)
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            this@LevelPlayRewardedAd.adInfo = adInfo
            // emit passes the installed show slot, so the event carries the ids from show time,
            // not those of a later load.
            shows.emit { slot ->
                ShowEvent.Success(adInfo.toGarsavanAdInternal(slot.requestId, slot.adLoadId, adFormat, slot.overrideBidFloor))
            }
        }

        override fun onAdDisplayFailed(adError: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            // Only showError is set, and it backs showErrorMsg; load errors and adInfo stay
            // unchanged.
            this@LevelPlayRewardedAd.showError = adError
            shows.emit { slot ->
                ShowEvent.Failed(
                    adInfo.toGarsavanAdInternal(slot.requestId, slot.adLoadId, adFormat, slot.overrideBidFloor),
                    adError.toGarsavanAdError(this@LevelPlayRewardedAd.adUnitId),
                )
            }
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            shows.emit { slot ->
                ShowEvent.Clicked(adInfo.toGarsavanAdInternal(slot.requestId, slot.adLoadId, adFormat, slot.overrideBidFloor))
            }
        }

        override fun onAdRewarded(levelPlayReward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
            shows.emit { slot ->
                ShowEvent.Reward(adInfo.toGarsavanAdInternal(slot.requestId, slot.adLoadId, adFormat, slot.overrideBidFloor))
            }
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            this@LevelPlayRewardedAd.adInfo = adInfo
            shows.emit { slot ->
                ShowEvent.Hidden(adInfo.toGarsavanAdInternal(slot.requestId, slot.adLoadId, adFormat, slot.overrideBidFloor))
            }
        }

        // Refreshes the data getters without emitting any show event.
        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            this@LevelPlayRewardedAd.adInfo = adInfo
        }
    }

    // ── Latest results ──
    // Set by the SDK listener and cleared when a new load starts.

    @Volatile
    private var adInfo: LevelPlayAdInfo? = null
    // These getters return null before the first fill and again after prepare clears adInfo for a
    // new load.
    override val revenue: Double? get() = adInfo?.revenue
    override val networkName: String? get() = adInfo?.adNetwork
    override val dspName: String? get() = null
    override val creativeId: String? get() = adInfo?.creativeId
    // A blank precision string is reported as null rather than as blank text.
    override val revenuePrecision: String? get() = adInfo?.precision?.ifBlank { null }
    override val waterfallInfo: GarsavanAdWaterfallInfo? get() = null
    override val latency: Long? get() = null

    @Volatile
    override var inferenceStamp: InferenceStamp? = null

    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    override val placementTag: String? get() = null
    override val networkPlacement: String? get() = null
    override var loadedAdUnitIds: List<String>? = null
    override var requestSlot: Int? = null
    // Asks the SDK on every read; nothing here caches it.
    override val isReady: Boolean get() = rewardedAd.isAdReady()

    @Volatile
    private var levelPlayLoadError: LevelPlayAdError? = null
    override val loadErrorMsg: String? get() = levelPlayLoadError?.errorMessage

    override val loadError: GarsavanAdError?
        get() = levelPlayLoadError?.toGarsavanAdError(adUnitId)

    @Volatile
    private var showError: LevelPlayAdError? = null
    override val showErrorMsg: String? get() = showError?.errorMessage

    @Volatile
    private var _requestId: String = ""
    override val requestId: String get() = _requestId

    @Volatile
    private var _adLoadId: String = ""
    override val adLoadId: String get() = _adLoadId

    private val impressionDataListener =
        object : LevelPlayImpressionDataListener {
            override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
                // The LevelPlay listener is global and fires for every ad unit, so impressions
                // from other units are skipped.
                if (impressionData.mediationAdUnitId != adUnitId) return
                shows.emit {
                    ShowEvent.Revenue(
                        impressionData.toGarsavanAdInternal(
                            it.requestId, it.adLoadId, adFormat, it.overrideBidFloor,
                        ),
                    )
                }
            }
        }

    // Property initializers and init run in textual order. This block must stay below
    // impressionDataListener, or it would register a null listener.
    init {
        addImpressionListener(impressionDataListener)
    }
}
