/*
 * The records the ad request history keeps: the format of a request, a request still open at the
 * mediator, and a finished request with its fill, latency and impression time.
 */
package com.garsavan.ads.internal.history

enum class AdRequestFormat { INTER, REWARD }

/** A request forwarded to the mediator and not answered yet. */
data class PendingAdRequest(
    val id: String,
    val format: AdRequestFormat,
    val adUnitId: String,
    val trackerRequestId: String,
    val adLoadId: String,
    val bidFloor: Double,
    val overrideBidFloor: Double?,
    val backToBackEnabled: Boolean,
    val autoRetryEnabled: Boolean,
    val isFallback: Boolean,
    val slot: Int,
    /** When the request was forwarded, epoch milliseconds. */
    val timestamp: Long,
)

/**
 * A finished request. [latency] is the mediator-side load time (0 when unknown), [cpm] and
 * [network] are set for fills only, and [impTimestamp] once the ad was shown.
 */
data class AdRequestRecord(
    val id: String,
    val format: AdRequestFormat,
    val adUnitId: String,
    val trackerRequestId: String,
    val adLoadId: String,
    val slot: Int,
    val isFallback: Boolean,
    val bidFloor: Double,
    val overrideBidFloor: Double?,
    val b2bEnabled: Boolean,
    val autoRetryEnabled: Boolean,
    val timestamp: Long,
    val sdkSessionCount: Long,
    val filled: Boolean,
    val network: String?,
    val cpm: Double?,
    val latency: Long,
    val mediatorLatency: Long?,
    val impTimestamp: Long? = null,
)
