/*
 * Adapts one LevelPlay interstitial ad unit to the SDK's FullscreenAd contract. A load resets the
 * per-load state, starts the LevelPlay load and suspends in pendingLoad until the listener's
 * onAdLoaded or onAdLoadFailed resolves it as Filled or NoFill. A show installs a ShowSlot in the
 * ShowSlotHolder. Display, failure, click, close and impression-revenue callbacks are then emitted
 * as ShowEvents carrying that slot's IDs and override floor. The latest LevelPlayAdInfo and errors
 * live in volatile fields that the read-only getters expose, and destroy only detaches the
 * process-wide impression listener added in init.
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
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Interstitial ad implementation for IronSource LevelPlay.
 */
internal class LevelPlayInterstitialAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    private val adProvider: () -> com.unity3d.mediation.interstitial.LevelPlayInterstitialAd = {
        if (overrideBidFloor != null) {
            // With an override floor, the LevelPlay ad is built with a config that sets it as the
            // bid floor; otherwise it is built from the unit ID alone.
            val config = com.unity3d.mediation.interstitial.LevelPlayInterstitialAd.Config.Builder()
                .setBidFloor(overrideBidFloor)
                .build()
            com.unity3d.mediation.interstitial.LevelPlayInterstitialAd(adUnitId, config)
        } else {
            com.unity3d.mediation.interstitial.LevelPlayInterstitialAd(adUnitId)
        }
    },
    private val onCountryReceived: ((String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = LevelPlay::addImpressionDataListener,
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = LevelPlay::removeImpressionDataListener,
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
    timeSource: TimeSource = TimeSource.Monotonic,
) : FullscreenAd {
    // Read once per show and copied into that show's ShowSlot, so a later change does not reach a
    // show already in progress.
    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    private val adFormatType = GarsavanAdFormatType.INTER

    // The single point where loadAd suspends; listener callbacks resolve it, and it is also handed
    // to the ShowSlotHolder below.
    private val pendingLoad = PendingLoad(timeSource)

    // Tracks the show in progress; pendingLoad doubles as its show gate.
    private val shows = ShowSlotHolder(adUnitId, { _adLoadId }, remoteDebugLog, pendingLoad)

    // Written by the load, display, close and info-change callbacks and cleared at the start of
    // every load; the revenue, network and creative getters read whatever is here now.
    @Volatile
    private var adInfo: LevelPlayAdInfo? = null
    @Volatile
    private var levelPlayLoadError: com.unity3d.mediation.LevelPlayAdError? = null
    @Volatile
    private var showError: com.unity3d.mediation.LevelPlayAdError? = null

    // Never changes; load detection goes through pendingLoad.
    override val invalidationCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

    // Empty until the first load, so a show before any load carries empty IDs.
    @Volatile
    private var _requestId: String = ""

    // Read through the lambda passed to ShowSlotHolder, so the holder always sees the current
    // value rather than the one at construction.
    @Volatile
    private var _adLoadId: String = ""

    // Created lazily; the listener is attached here so it is set exactly once per instance.
    private val interstitialAd by lazy {
        adProvider().also {
            it.setListener(createListener())
        }
    }

    // Registered with LevelPlay globally, so it receives impressions for every ad unit in the app.
    private val impressionDataListener = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Revenue is tagged with the slot's captured IDs, not the live fields, so a reload
            // during a show does not retag the shown ad's revenue.
            if (impressionData.mediationAdUnitId != adUnitId) return // Filter for this ad unit ID's data only
            shows.emit { slot ->
                ShowEvent.Revenue(
                    impressionData.toGarsavanAdInternal(
                        requestId = slot.requestId,
                        adLoadId = slot.adLoadId,
                        adFormat = adFormat,
                        overrideBidFloor = slot.overrideBidFloor,
                    )
                )
            }
        }
    }

    // Attached at construction, before any load, and kept until destroy; each instance adds its
    // own listener.
    init {
        addImpressionListener(impressionDataListener)
    }

    override val requestId: String
        get() = _requestId

    override val adLoadId: String
        get() = _adLoadId

    override var loadedAdUnitIds: List<String>? = null

    @Volatile
    override var inferenceStamp: InferenceStamp? = null

    override var requestSlot: Int? = null

    override suspend fun loadAd(
        adLoadId: String,
        requestId: String,
        onForward: (ForwardedRequest) -> Unit,
    ): LoadOutcome {
        // Runs inside pendingLoad.await, so clearing the old info and errors and setting the new
        // IDs happens as part of the load and not after it resolves.
        val prepareLoad = {
            this.adInfo = null
            this.levelPlayLoadError = null
            this.showError = null
            this._requestId = requestId
            this._adLoadId = adLoadId
        }
        // Touching interstitialAd here builds the LevelPlay ad and attaches the listener on the
        // first load.
        val startLoad = { interstitialAd.loadAd() }
        val result = pendingLoad.await(prepareLoad, startLoad)
        // Filled and NoFill are returned directly; only Ignored, caused by an active show, goes on
        // to the retry path.
        if (result != LoadOutcome.Ignored) return result
        GarsavanLogger.debug(
            TAG,
            "Load ignored for $adUnitId: an ad from this unit is showing",
        )
        // The load was ignored because of a show; retry once if the show holder asks for it.
        if (shows.loadRefused()) return pendingLoad.await(prepareLoad, startLoad)
        return result
    }

    // For LevelPlay, placementId is used instead of adUnitId for showing the ad
    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?,
    ): ShowSlot {
        // Captures the current IDs, override floor, fallback flag and consent, so events of this
        // show keep these values even if a new load starts.
        val slot = ShowSlot(requestId, adLoadId, overrideBidFloor, isFallback, consentSnapshot)
        return shows.install(slot) { interstitialAd.showAd(activity, placementId) }
    }

    override fun destroy() {
        // Only the impression listener is removed.
        removeImpressionListener(impressionDataListener)
    }

    /** LevelPlay extra parameters are not supported — drop with a warning. */
    override fun setExtraParameter(key: String, value: String?) {
        // Only the key is logged; the value is discarded.
        GarsavanLogger.warn(TAG, "setExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    /** LevelPlay local extra parameters are not supported — drop with a warning. */
    override fun setLocalExtraParameter(key: String, value: Any?) {
        GarsavanLogger.warn(TAG, "setLocalExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    override val revenue: Double?
        get() = adInfo?.revenue

    override val networkName: String?
        get() = adInfo?.adNetwork   // the downstream mediation network

    override val dspName: String?
        get() = null

    override val latency: Long?
        get() = null

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = adInfo?.creativeId

    // A blank precision string is reported as null, not as an empty value.
    override val revenuePrecision: String?
        get() = adInfo?.precision?.takeIf { it.isNotBlank() }

    override val networkPlacement: String?
        get() = null

    override val placementTag: String?
        get() = null

    // Forces creation of the LevelPlay ad if no load or show has happened yet.
    override val isReady: Boolean get() = interstitialAd.isAdReady

    override val loadErrorMsg: String?
        get() = levelPlayLoadError?.errorMessage

    // Null before any load and after a successful one, since every load clears levelPlayLoadError
    // first.
    override val loadError: GarsavanAdError?
        get() = levelPlayLoadError?.let { it.toGarsavanAdError(adUnitId = adUnitId) }

    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = null

    override val showErrorMsg: String?
        get() = showError?.errorMessage

    private fun createListener() = object : LevelPlayInterstitialAdListener {

        override fun onAdLoaded(info: LevelPlayAdInfo) {
            this@LevelPlayInterstitialAd.adInfo = info
            notifyCountry(info, onCountryReceived)
            // A false result means no load was awaiting this fill; adInfo is still updated, so
            // getters reflect the fill.
            if (!pendingLoad.resolve(LoadOutcome.Filled)) {
                // No load is waiting for this fill, so it is not reported.
                GarsavanLogger.info(
                    TAG,
                    "Fill arrived with no load waiting for $adUnitId, not reported",
                )
            }
        }

        override fun onAdLoadFailed(error: com.unity3d.mediation.LevelPlayAdError) {
            // Stored before resolving, so a caller that gets NoFill can read loadError and
            // loadErrorMsg right away.
            levelPlayLoadError = error
            pendingLoad.resolve(LoadOutcome.NoFill)
        }

        override fun onAdDisplayed(info: LevelPlayAdInfo) {
            this@LevelPlayInterstitialAd.adInfo = info
            shows.emit {
                ShowEvent.Success(info.toGarsavanAdInternal(it.requestId, it.adLoadId, adFormat, it.overrideBidFloor))
            }
        }

        override fun onAdDisplayFailed(error: com.unity3d.mediation.LevelPlayAdError, info: LevelPlayAdInfo) {
            // Stays set until the next load clears it, so showErrorMsg still describes the last
            // failed show after the event is emitted.
            showError = error
            shows.emit {
                ShowEvent.Failed(
                    info.toGarsavanAdInternal(it.requestId, it.adLoadId, adFormat, it.overrideBidFloor),
                    error.toGarsavanAdError(adUnitId = adUnitId)
                )
            }
        }

        override fun onAdClicked(info: LevelPlayAdInfo) {
            shows.emit {
                ShowEvent.Clicked(info.toGarsavanAdInternal(it.requestId, it.adLoadId, adFormat, it.overrideBidFloor))
            }
        }

        override fun onAdClosed(info: LevelPlayAdInfo) {
            // The closing callback's info replaces the stored info, so revenue and network getters
            // reflect the values LevelPlay reports at close.
            this@LevelPlayInterstitialAd.adInfo = info
            shows.emit { ShowEvent.Hidden(info.toGarsavanAdInternal(it.requestId, it.adLoadId, adFormat, it.overrideBidFloor)) }
        }

        override fun onAdInfoChanged(info: LevelPlayAdInfo) {
            this@LevelPlayInterstitialAd.adInfo = info
        }
    }

    companion object {
        private const val TAG = "LevelPlayInterstitialAd"
    }

    // Updates only these properties; once built, the LevelPlay ad keeps the config it was created
    // with, while later shows report the new overrideBidFloor.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override fun toString(): String {
        // Calls isReady, so printing an instance before any load builds the LevelPlay ad and
        // attaches its listener.
        return "LevelPlayInterstitialAd(adUnitId='$adUnitId', revenue=$revenue, " +
                "networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }
}
