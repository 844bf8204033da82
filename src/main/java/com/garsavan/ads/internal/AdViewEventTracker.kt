/*
 * Sends the events of one banner or MREC view: clicks and paid impressions. The request id is
 * fixed when the view is built; init outcome, holdout state and country are read when each event
 * is sent. Every event is sent in the given scope so the view's callbacks never wait on it.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdClickedEvent
import com.garsavan.ads.internal.repository.logAdRevenueEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdViewEventTracker(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val requestId: String?,
    private val initOutcome: () -> InitOutcome?,
    private val isHoldout: () -> Boolean,
    private val adFormatType: GarsavanAdFormatType,
    private val countryCodeProvider: () -> String?,
    private val mediatorName: String,
) {
    fun trackClicked(ad: GarsavanAdInternal) {
        val holdout = isHoldout()
        scope.launch {
            eventRepository.logAdClickedEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adUnitId = ad.adUnitId,
                adFormat = adFormatType.name,
                networkName = ad.networkName,
                creativeId = ad.creativeId,
                isHoldout = holdout,
                initOutcome = initOutcome(),
            )
        }
    }

    fun trackRevenue(ad: GarsavanAdInternal, consentSnapshot: ConsentSnapshot) {
        val holdout = isHoldout()
        scope.launch {
            eventRepository.logAdRevenueEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adUnitId = ad.adUnitId,
                adFormat = adFormatType.name,
                networkName = ad.networkName,
                creativeId = ad.creativeId,
                revenue = ad.revenue,
                revenuePrecision = ad.revenuePrecision,
                isHoldout = holdout,
                initOutcome = initOutcome(),
                isFallback = false,
                overrideBidFloor = ad.overrideBidFloor,
                adNetworkCountry = countryCodeProvider(),
                mediatorName = mediatorName,
                consentSnapshot = consentSnapshot,
            )
        }
    }
}
