package com.garsavan.ads

/**
 * An ad together with the SDK's own bookkeeping: the config request and the load it came from and
 * the floor it was requested with. Live fullscreen ad instances implement it, and show events
 * carry snapshots built through the companion's invoke.
 */
interface GarsavanAdInternal : GarsavanAd {
    val requestId: String?
    val adLoadId: String?
    val overrideBidFloor: Double?

    /** One line for the logs. */
    fun logSummary(): String =
        "adUnitId=$adUnitId, format=$adFormat, network=$networkName, revenue=$revenue, " +
            "creativeId=$creativeId, placement=$placementTag, latency=${latency}ms, " +
            "requestId=$requestId, adLoadId=$adLoadId" +
            (overrideBidFloor?.let { ", overrideBidFloor=$it" } ?: "")

    companion object {
        /** Builds a snapshot ad from the values a mediator reports. */
        operator fun invoke(
            adUnitId: String,
            adFormat: String,
            requestId: String? = null,
            adLoadId: String? = null,
            networkName: String? = null,
            revenue: Double? = null,
            revenuePrecision: String? = null,
            placementTag: String? = null,
            creativeId: String? = null,
            networkPlacement: String? = null,
            dspName: String? = null,
            latency: Long? = null,
            waterfallInfo: GarsavanAdWaterfallInfo? = null,
            overrideBidFloor: Double? = null,
        ): GarsavanAdInternal = AdSnapshot(
            adUnitId, adFormat, requestId, adLoadId, networkName, revenue, revenuePrecision,
            placementTag, creativeId, networkPlacement, dspName, latency, waterfallInfo, overrideBidFloor,
        )

        /** Stands in for the ad in failures where no ad was shown. */
        fun createEmptyGarsavanAd(): GarsavanAdInternal = invoke(adUnitId = "", adFormat = "", requestId = "", adLoadId = "")
    }
}

private data class AdSnapshot(
    override val adUnitId: String,
    override val adFormat: String,
    override val requestId: String?,
    override val adLoadId: String?,
    override val networkName: String?,
    override val revenue: Double?,
    override val revenuePrecision: String?,
    override val placementTag: String?,
    override val creativeId: String?,
    override val networkPlacement: String?,
    override val dspName: String?,
    override val latency: Long?,
    override val waterfallInfo: GarsavanAdWaterfallInfo?,
    override val overrideBidFloor: Double?,
) : GarsavanAdInternal
