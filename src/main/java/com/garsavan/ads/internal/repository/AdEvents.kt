/*
 * The ad events the ad stack sends through EventRepository: clicks, hides, show failures, revenue,
 * load calls, cooldown skips and calls made before the mediation SDK was initialized. Each one
 * carries where the config came from (initOutcome); all but the cooldown skip also carry the user group.
 */
package com.garsavan.ads.internal.repository

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository

/**
 * isHoldout and initOutcome come first and the extra pairs are spread after them. mapOf keeps the
 * last value for a duplicate key, so a property with either name would replace them. Null values
 * are handed to track as null entries, not left out.
 */
private suspend fun EventRepository.adEvent(
    name: String,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    vararg properties: Pair<String, Any?>,
) = track(name, mapOf("isHoldout" to isHoldout, "initOutcome" to initOutcome, *properties))

/**
 * Consent is nested as one map under "consent" instead of being spread into the event. Each field
 * passes through unchanged, nulls included.
 */
private fun ConsentSnapshot.toMap(): Map<String, Any?> = mapOf(
    "gdprApplies" to gdprApplies,
    "tcString" to tcString,
    "additionalConsent" to additionalConsent,
    "usPrivacy" to usPrivacy,
    "gppString" to gppString,
)

/**
 * Sends the ad's identity as separate nullable fields: request id, load id, placement tag, unit,
 * format, network and creative. It has the same set and order as ad_hidden and differs only in the
 * event name.
 */
internal suspend fun EventRepository.logAdClickedEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    adUnitId: String?,
    adFormat: String?,
    networkName: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
) = adEvent(
    "ad_clicked", isHoldout, initOutcome,
    "requestId" to requestId, "adLoadId" to adLoadId, "placementTag" to placementTag, "adUnitId" to adUnitId,
    "adFormat" to adFormat, "networkName" to networkName, "creativeId" to creativeId,
)

/**
 * Same properties as ad_clicked under a different event name; every ad field may be null.
 */
internal suspend fun EventRepository.logAdHiddenEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    adUnitId: String?,
    adFormat: String?,
    networkName: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
) = adEvent(
    "ad_hidden", isHoldout, initOutcome,
    "requestId" to requestId, "adLoadId" to adLoadId, "placementTag" to placementTag, "adUnitId" to adUnitId,
    "adFormat" to adFormat, "networkName" to networkName, "creativeId" to creativeId,
)

/**
 * Unlike clicks and hides, this event carries no placement tag and adds a required adStatus.
 * adUnitId comes last here, unlike the other loggers, so positional calls must follow this order.
 */
internal suspend fun EventRepository.logAdShowFailedEvent(
    requestId: String?,
    adLoadId: String?,
    adFormat: String?,
    networkName: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    adStatus: String,
    adUnitId: String?,
) = adEvent(
    "ad_show_failed", isHoldout, initOutcome,
    "requestId" to requestId, "adLoadId" to adLoadId, "adFormat" to adFormat, "networkName" to networkName,
    "creativeId" to creativeId, "adStatus" to adStatus, "adUnitId" to adUnitId,
)

/**
 * The fullest ad event: the click fields plus revenue and its precision, the fallback flag, the
 * override floor, the ad network country and mediator name. Consent is nested through toMap, and a
 * null consentSnapshot sends null under "consent".
 */
internal suspend fun EventRepository.logAdRevenueEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    adUnitId: String?,
    adFormat: String?,
    networkName: String?,
    creativeId: String?,
    revenue: Double?,
    revenuePrecision: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    isFallback: Boolean,
    overrideBidFloor: Double?,
    adNetworkCountry: String?,
    mediatorName: String?,
    consentSnapshot: ConsentSnapshot?,
) = adEvent(
    "ad_revenue", isHoldout, initOutcome,
    "requestId" to requestId, "adLoadId" to adLoadId, "placementTag" to placementTag, "adUnitId" to adUnitId,
    "adFormat" to adFormat, "networkName" to networkName, "creativeId" to creativeId, "revenue" to revenue,
    "revenuePrecision" to revenuePrecision, "isFallback" to isFallback, "overrideBidFloor" to overrideBidFloor,
    "adNetworkCountry" to adNetworkCountry, "mediatorName" to mediatorName, "consent" to consentSnapshot?.toMap(),
)

/** A load/show call refused because the mediation SDK was not initialized yet. */
internal suspend fun EventRepository.trackSequentialCallDueToInitializationError(
    loadId: String?,
    adFormat: String?,
    initOutcome: InitOutcome?,
    isHoldout: Boolean,
    error: String,
    consentSnapshot: ConsentSnapshot,
) = adEvent(
    "ad_sequential_call", isHoldout, initOutcome,
    "adLoadId" to loadId, "adFormat" to adFormat, "errorMessage" to error,
    "reason" to "mediation_not_initialized", "consent" to consentSnapshot.toMap(),
)

/** One step of a fullscreen load: the ad it produced or the error it ended with. */
internal suspend fun EventRepository.trackAdSequentialCall(
    garsavanAd: GarsavanAdInternal,
    adFormat: String,
    isHoldout: Boolean,
    errorMessage: String?,
    workflowStep: Int?,
    mediatorName: String?,
    adNetworkCountry: String?,
    initOutcome: InitOutcome?,
    consentSnapshot: ConsentSnapshot?,
) = adEvent(
    "ad_sequential_call", isHoldout, initOutcome,
    "requestId" to garsavanAd.requestId, "adLoadId" to garsavanAd.adLoadId, "adUnitId" to garsavanAd.adUnitId,
    "adFormat" to adFormat, "networkName" to garsavanAd.networkName, "creativeId" to garsavanAd.creativeId,
    "revenue" to garsavanAd.revenue, "latency" to garsavanAd.latency, "overrideBidFloor" to garsavanAd.overrideBidFloor,
    "errorMessage" to errorMessage, "workflowStep" to workflowStep, "mediatorName" to mediatorName,
    "adNetworkCountry" to adNetworkCountry, "consent" to consentSnapshot?.toMap(),
)

/** A unit of the cooldown group that was skipped instead of loaded. */
internal suspend fun EventRepository.trackCooldownSkip(
    requestId: String?,
    adLoadId: String,
    adFormat: String,
    demandAdUnitId: String,
    floor: Double,
    seenDemands: List<String>,
    workflowStep: Int?,
    mediatorName: String?,
    initOutcome: InitOutcome?,
) = track(
    "ad_cooldown_skip",
    mapOf(
        "requestId" to requestId, "adLoadId" to adLoadId, "adFormat" to adFormat,
        "demandAdUnitId" to demandAdUnitId, "floor" to floor, "seenDemands" to seenDemands,
        "workflowStep" to workflowStep, "mediatorName" to mediatorName, "initOutcome" to initOutcome,
    ),
)
