/*
 * The contract every mediator's fullscreen ad (interstitial or rewarded) fulfils: the ad data it
 * exposes as a GarsavanAdInternal, the load and show state the loaders and strategies read, and the
 * load, show and parameter calls they make. Members some mediators do not track have defaults.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.ondevice.strategy.InferenceStamp
import kotlinx.coroutines.flow.StateFlow

/**
 * One mediator ad instance for one ad unit. The ad data (ids, revenue, network, creative, latency,
 * waterfall) is declared by [GarsavanAdInternal] and reflects the current load.
 */
interface FullscreenAd : GarsavanAdInternal {
    /** Whether this unit fills the fallback (low floor) role rather than a high-CPM slot. */
    val isFallback: Boolean
    var bidFloor: Double
    /** Request-level floor sent with the next load, if any. */
    override var overrideBidFloor: Double?

    val backToBackEnabled: Boolean get() = true
    val autoRetryEnabled: Boolean get() = true

    /** Slot the strategy loaded this instance into (0 is the fallback slot), if known. */
    var requestSlot: Int?
    /** Ad unit ids that were loaded when this instance was requested. */
    var loadedAdUnitIds: List<String>?
    /** On-device decision that set the floor of the current load, if any. */
    var inferenceStamp: InferenceStamp?
    /** Id of the open ad request history record of the current load; null when none applies. */
    var historyRecordId: String?
        get() = null
        set(_) {}
    /** Consent values stamped on the instance before each load. */
    var consentSnapshot: ConsentSnapshot

    /** Bumped when the loaded ad became unusable without a show (an unsolicited load failure). */
    val invalidationCount: StateFlow<Int>
    val isReady: Boolean

    /** Mediator-side latency of the last load, from forward to callback. */
    val sdkLatencyMillis: Long? get() = null
    val loadErrorMsg: String?
    val loadError: GarsavanAdError?
    val showErrorMsg: String?

    fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?)

    /**
     * Loads the ad under the given ids; [onForward] is called with the floors actually sent, just
     * before the mediator load starts. Suspends until the mediator answers or refuses the load.
     */
    suspend fun loadAd(adLoadId: String, requestId: String, onForward: (ForwardedRequest) -> Unit): LoadOutcome

    /** Shows the ad; the returned slot receives this show's events. Throws if the show is refused. */
    fun showAd(activity: Activity, placementId: String?, customData: String?): ShowSlot

    fun destroy()
    fun setExtraParameter(key: String, value: String?)
    fun setLocalExtraParameter(key: String, value: Any?)
}
