/*
 * Reports the creative id MAX's ad review assigns to a displayed ad, so a served creative can be
 * traced back to the load and network that delivered it. The event is sent in the given scope, so
 * the SDK callback that triggers it never waits.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Holdout state, init outcome and country are read when each review arrives. */
class AppLovinAdReviewReporter internal constructor(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val isHoldout: () -> Boolean,
    private val initOutcome: () -> InitOutcome?,
    private val adNetworkCountry: () -> String?,
) {
    /** Sends one "ad_review" event for [creativeId] served by [ad]. */
    fun report(creativeId: String, ad: GarsavanAdInternal) {
        val properties = mapOf(
            "reviewCreativeId" to creativeId,
            "requestId" to ad.requestId,
            "adLoadId" to ad.adLoadId,
            "adUnitId" to ad.adUnitId,
            "adFormat" to ad.adFormat,
            "networkName" to ad.networkName,
            "creativeId" to ad.creativeId,
            "placementTag" to ad.placementTag,
            "revenue" to ad.revenue,
            "isHoldout" to isHoldout(),
            "initOutcome" to initOutcome()?.name,
            "adNetworkCountry" to adNetworkCountry(),
        )
        scope.launch { eventRepository.track(EVENT_NAME, properties) }
    }

    private companion object {
        const val EVENT_NAME = "ad_review"
    }
}
