/*
 * The reporting steps GarsavanAdsImpl runs outside its own class: the follow-up once the mediation
 * SDK is up, revenue events of fullscreen shows, and the events sent when a call arrives before
 * the mediation SDK is initialized.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.ShowSlot
import com.garsavan.ads.internal.repository.logAdRevenueEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger

private const val TAG = "GarsavanAds"
private const val NOT_INITIALIZED = "Mediation SDK is not initialized"

/**
 * Runs once the mediation SDK reported a successful initialization, which came after the first
 * config attempt (its [configResult]): logs that ads can be loaded.
 */
internal fun initFollowUp(garsavan: GarsavanAdsImpl, configResult: Any?) {
    GarsavanLogger.info(
        TAG,
        "Mediation SDK initialized (country=${garsavan.mediationInitializer.countryCode ?: "unknown"}, " +
            "config=${configResult ?: "none"}), ads can be loaded",
    )
}

/** Sends the paid impression of a fullscreen show, attributed to the show's slot. */
internal suspend fun trackRevenueEvent(
    event: ShowEvent.Revenue,
    garsavan: GarsavanAdsImpl,
    adFormatType: GarsavanAdFormatType,
    slot: ShowSlot,
    isHoldout: Boolean,
) {
    val ad = event.garsavanAd
    garsavan.eventRepository.logAdRevenueEvent(
        requestId = slot.requestId,
        adLoadId = slot.adLoadId,
        placementTag = ad.placementTag,
        adUnitId = ad.adUnitId,
        adFormat = adFormatType.name,
        networkName = ad.networkName,
        creativeId = ad.creativeId,
        revenue = ad.revenue,
        revenuePrecision = ad.revenuePrecision,
        isHoldout = isHoldout,
        initOutcome = garsavan.configRepository.initOutcome,
        isFallback = slot.isFallback,
        overrideBidFloor = slot.overrideBidFloor,
        adNetworkCountry = garsavan.mediationInitializer.countryCode,
        mediatorName = garsavan.mediatorName,
        consentSnapshot = slot.consentSnapshot,
    )
}

/** Reports a load refused because the mediation SDK was not initialized, when a tracker is given. */
internal suspend fun reportSequentialCallFailure(
    trackSequentialCall: (suspend (String?, String?, InitOutcome?, Boolean, String) -> Unit)?,
    adFormatType: GarsavanAdFormatType,
    failureMessage: String,
    garsavan: GarsavanAdsImpl,
    isHoldout: Boolean,
) {
    val track = trackSequentialCall ?: return
    GarsavanLogger.debug(TAG, "Reporting $adFormatType call before mediation initialization: $failureMessage")
    track(null, adFormatType.name, garsavan.configRepository.initOutcome, isHoldout, failureMessage)
}

/** Reports a show refused because the mediation SDK was not initialized, when a tracker is given. */
internal suspend fun reportAdShowFailure(
    trackAdShowFailed: (suspend (String?, String?, InitOutcome?, Boolean) -> Unit)?,
    adFormatType: GarsavanAdFormatType,
    failureMessage: String,
    garsavan: GarsavanAdsImpl,
    isHoldout: Boolean,
) {
    val track = trackAdShowFailed ?: return
    GarsavanLogger.debug(TAG, "Reporting $adFormatType show before mediation initialization: $failureMessage")
    track(null, adFormatType.name, garsavan.configRepository.initOutcome, isHoldout)
}

/** A show-failure tracker that logs the refused show through [eventRepository]. */
internal fun showAdFailureTracker(
    eventRepository: EventRepository,
): suspend (String?, String?, InitOutcome?, Boolean) -> Unit = { adLoadId, adFormat, initOutcome, isHoldout ->
    eventRepository.logAdShowFailedEvent(
        requestId = null,
        adLoadId = adLoadId,
        adFormat = adFormat.orEmpty(),
        networkName = null,
        creativeId = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        adStatus = "Show failed for ${adFormat.orEmpty()}, Error: $NOT_INITIALIZED",
        adUnitId = "",
    )
}
