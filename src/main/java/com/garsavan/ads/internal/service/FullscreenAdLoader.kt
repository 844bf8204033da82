/*
 * Runs the loads of one fullscreen format for the ads API and turns each into a LoadEvent. Trial
 * loads go through the adapter's loading strategy and wait for a loaded ad; holdout loads ask the
 * adapter for exactly the given unit. Every mediator load the adapter reports, and every load the
 * cooldown skipped, is sent as an event in the loader's scope, tagged with the mediator, country,
 * consent and config state current when it is sent.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.repository.trackAdSequentialCall
import com.garsavan.ads.internal.repository.trackCooldownSkip
import com.garsavan.ads.snapshot
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FullscreenAdLoader(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val mediationFormat: GarsavanAdFormatType,
    private val adNetworkCountry: () -> String?,
    private val mediatorName: String,
    private val configProvider: ConfigRepository,
    private val consentSnapshot: () -> ConsentSnapshot,
) {
    /**
     * Starts (or joins) strategy loading for the format and returns once an ad is loaded. A null
     * or blank [adUnitId] keeps the publisher unit recorded earlier.
     */
    suspend fun loadTrial(adUnitId: String?): LoadEvent {
        val ad = fullscreenAdapter.loadTrial(
            mediationFormat,
            adUnitId.orEmpty(),
            ::trackLoad,
            ::trackSkip,
        )
        return LoadEvent.Success(ad.snapshot())
    }

    /** Loads the holdout user's own unit under [requestId]. */
    suspend fun loadHoldout(adUnitId: String, requestId: String): LoadEvent {
        val result = fullscreenAdapter.loadHoldout(mediationFormat, AdUnit(adUnitId), requestId, ::trackLoad)
        return result.fold(
            onSuccess = { LoadEvent.Success(it.snapshot()) },
            onFailure = { e ->
                when {
                    e === FullscreenAdapter.loadIgnoredException -> LoadEvent.Ignored
                    e is FullscreenAdapter.AdLoadFailedException -> LoadEvent.NoFill(e.error)
                    else -> LoadEvent.NoFill(GarsavanAdError(e.message ?: "No ad available", adUnitId))
                }
            },
        )
    }

    /** An ad of this format was shown or consumed, so the strategy can load the next one. */
    fun notifyShown() {
        fullscreenAdapter.notifyShown(mediationFormat)
    }

    // Called by the adapter for every answered mediator load; errorMessage is null for a fill.
    private fun trackLoad(
        ad: GarsavanAdInternal,
        placementFormat: GarsavanAdFormatType,
        isHoldout: Boolean,
        errorMessage: String?,
        workflowStep: Int?,
    ) {
        val consent = consentSnapshot()
        scope.launch {
            eventRepository.trackAdSequentialCall(
                garsavanAd = ad,
                adFormat = placementFormat.name,
                isHoldout = isHoldout,
                errorMessage = errorMessage,
                workflowStep = workflowStep,
                mediatorName = mediatorName,
                adNetworkCountry = adNetworkCountry(),
                initOutcome = configProvider.initOutcome,
                consentSnapshot = consent,
            )
        }
    }

    // Called when a unit of the cooldown group was skipped instead of loaded, with the values
    // ContinuousLoadingStrategy passes in this order.
    private fun trackSkip(
        demandAdUnitId: String,
        adFormat: String,
        requestId: String,
        floor: Double,
        seenDemands: List<String>,
        adLoadId: String,
        workflowStep: Int?,
    ) {
        scope.launch {
            eventRepository.trackCooldownSkip(
                requestId = requestId,
                adLoadId = adLoadId,
                adFormat = adFormat,
                demandAdUnitId = demandAdUnitId,
                floor = floor,
                seenDemands = seenDemands,
                workflowStep = workflowStep,
                mediatorName = mediatorName,
                initOutcome = configProvider.initOutcome,
            )
        }
    }
}
