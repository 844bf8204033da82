/*
 * Turns LevelPlay values into the SDK's own: ad infos and impression data into GarsavanAdInternal
 * snapshots tagged with the load they belong to, errors into GarsavanAdError, and passes on the
 * country a load was served in.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData

internal fun LevelPlayAdInfo.toGarsavanAdInternal(
    requestId: String?,
    adLoadId: String?,
    adFormat: String,
    overrideBidFloor: Double?,
): GarsavanAdInternal = GarsavanAdInternal(
    adUnitId = adUnitId,
    adFormat = adFormat,
    requestId = requestId,
    adLoadId = adLoadId,
    networkName = adNetwork,
    revenue = revenue,
    revenuePrecision = precision?.takeIf { it.isNotBlank() },
    placementTag = placementName,
    creativeId = creativeId,
    overrideBidFloor = overrideBidFloor,
)

internal fun LevelPlayImpressionData.toGarsavanAdInternal(
    requestId: String?,
    adLoadId: String?,
    adFormat: String,
    overrideBidFloor: Double?,
): GarsavanAdInternal = GarsavanAdInternal(
    adUnitId = mediationAdUnitId,
    adFormat = adFormat,
    requestId = requestId,
    adLoadId = adLoadId,
    networkName = adNetwork,
    revenue = revenue,
    revenuePrecision = precision?.takeIf { it.isNotBlank() },
    placementTag = placement,
    creativeId = creativeId,
    overrideBidFloor = overrideBidFloor,
)

/** The error as the app sees it, e.g. "No fill (code 509)". */
internal fun LevelPlayAdError.toGarsavanAdError(adUnitId: String?): GarsavanAdError =
    GarsavanAdError("$errorMessage (code $errorCode)", adUnitId, errorCode)

/** Passes the country the ad was served in to [onCountryReceived], when both are there. */
@JvmName("notifyCountryOf")
internal fun LevelPlayAdInfo.notifyCountry(onCountryReceived: ((String) -> Unit)?) {
    val code = country?.takeIf { it.isNotBlank() } ?: return
    onCountryReceived?.invoke(code)
}

internal fun notifyCountry(info: LevelPlayAdInfo, onCountryReceived: ((String) -> Unit)?) =
    info.notifyCountry(onCountryReceived)
