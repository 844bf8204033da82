package com.garsavan.ads

/** A loaded or shown fullscreen, banner or MREC ad as the app sees it. */
interface GarsavanAd {
    val adUnitId: String
    /** Format name, e.g. "INTER" or "REWARD". */
    val adFormat: String
    val networkName: String?
    /** Revenue of the impression in USD, when the mediator reports it. */
    val revenue: Double?
    val revenuePrecision: String?
    val placementTag: String?
    val creativeId: String?
    val networkPlacement: String?
    val dspName: String?
    /** Load latency in milliseconds. */
    val latency: Long?
    val waterfallInfo: GarsavanAdWaterfallInfo?
}

/** An immutable copy of this ad's public fields, so later changes to a live ad do not show through. */
fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd = snapshot()

/** An immutable copy of this ad with its bookkeeping, unaffected by later loads of a live instance. */
internal fun GarsavanAdInternal.snapshot(): GarsavanAdInternal = GarsavanAdInternal(
    adUnitId = adUnitId,
    adFormat = adFormat,
    requestId = requestId,
    adLoadId = adLoadId,
    networkName = networkName,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    placementTag = placementTag,
    creativeId = creativeId,
    networkPlacement = networkPlacement,
    dspName = dspName,
    latency = latency,
    waterfallInfo = waterfallInfo,
    overrideBidFloor = overrideBidFloor,
)
