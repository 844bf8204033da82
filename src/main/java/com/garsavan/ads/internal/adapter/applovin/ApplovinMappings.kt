/*
 * Turns AppLovin MAX values into the SDK's own: an ad into a GarsavanAdInternal snapshot tagged with
 * the load it belongs to, an error into a GarsavanAdError, a waterfall into GarsavanAdWaterfallInfo.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdWaterfallInfo

/** The SDK's format name for a MAX format, e.g. MaxAdFormat.INTERSTITIAL gives "INTER". */
internal fun MaxAdFormat.toGarsavanFormatName(): String = when (this) {
    MaxAdFormat.INTERSTITIAL -> GarsavanAdFormatType.INTER.name
    MaxAdFormat.REWARDED -> GarsavanAdFormatType.REWARD.name
    MaxAdFormat.MREC -> GarsavanAdFormatType.MREC.name
    MaxAdFormat.BANNER -> GarsavanAdFormatType.BANNER.name
    else -> label
}

/** A snapshot of this ad attributed to [requestId]/[adLoadId]; the format defaults to the ad's own. */
internal fun MaxAd.toGarsavanAdInternal(
    requestId: String?,
    adLoadId: String?,
    overrideBidFloor: Double? = null,
    adFormat: String = format.toGarsavanFormatName(),
): GarsavanAdInternal = GarsavanAdInternal(
    adUnitId = adUnitId,
    adFormat = adFormat,
    requestId = requestId,
    adLoadId = adLoadId,
    networkName = networkName,
    revenue = revenue,
    revenuePrecision = revenuePrecision.takeIf { it.isNotBlank() },
    placementTag = placement,
    creativeId = creativeId,
    networkPlacement = networkPlacement.takeIf { it.isNotBlank() },
    dspName = dspName?.takeIf { it.isNotBlank() },
    latency = requestLatencyMillis,
    waterfallInfo = waterfall?.toGarsavanWaterfallInfo(),
    overrideBidFloor = overrideBidFloor,
)

/** The error as the app sees it; the MAX error code is kept in the message, e.g. "No Fill (code 204)". */
internal fun MaxError.toGarsavanAdError(adUnitId: String?): GarsavanAdError =
    GarsavanAdError("$message (code $code)", adUnitId, code)

internal fun MaxAdWaterfallInfo.toGarsavanWaterfallInfo(): GarsavanAdWaterfallInfo =
    GarsavanAdWaterfallInfo(name = name, testName = testName, latencyMillis = latencyMillis)
