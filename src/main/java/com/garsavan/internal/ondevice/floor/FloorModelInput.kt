/*
 * The features of one floor request as the floor model reads them: request context, the strategy's
 * extras, recent filled and unfilled ad requests, device and user facts. Constructor parameters use
 * the builder's short names; the properties carry the model contract's names. Enum indices are part
 * of that contract.
 */
package com.garsavan.internal.ondevice.floor

class FloorModelInput(
    format: AdFormat,
    val slot: Int,
    hour: Int,
    dow: Int,
    sims: Int,
    simsAll: Int,
    sLastImp: Float?,
    randU: Float,
    val extras: List<Float>,
    filled: List<FilledAd>,
    unfilled: List<UnfilledAd>,
    val device: Device,
    val user: User,
) {
    val adFormat: AdFormat = format
    val localHour: Int = hour
    /** Monday is 0. */
    val localWeekday: Int = dow
    /** This session's impressions of the request's format. */
    val sessionImpressionsFormat: Float = sims.toFloat()
    val sessionImpressions: Float = simsAll.toFloat()
    val sinceLastImpS: Float? = sLastImp
    val randomU: Float = randU
    val recentFilledAds: List<FilledAd> = filled
    val recentUnfilledAds: List<UnfilledAd> = unfilled

    enum class AdFormat(val index: Int) { INTERSTITIAL(0), REWARDED(1) }
    enum class DeviceType(val index: Int) { PHONE(0), TABLET(1), UNKNOWN(2) }
    enum class ConnectionType(val index: Int) { WIFI(0), CELLULAR(1), OTHER(2), UNKNOWN(3) }
    enum class Platform(val index: Int) { ANDROID(0) }
    enum class InitOutcome(val index: Int) { FRESH(0), CACHE(1) }

    class FilledAd(
        val format: AdFormat,
        val slot: Int,
        networkId: String?,
        val cpm: Float,
        floor: Float?,
        sAgo: Float,
        sameSession: Boolean,
        isAvailable: Boolean,
        sImp: Float?,
        retry: Boolean,
        b2b: Boolean,
        latency: Float,
        mediatorLatency: Float?,
    ) {
        val network: String? = networkId
        /** The override floor the request was sent with, if any. */
        val floor: Float? = floor
        val sinceResponseS: Float = sAgo
        val currentSession: Boolean = sameSession
        /** The ad is loaded and can still be shown. */
        val isAvailable: Boolean = isAvailable
        val sinceImpressedS: Float? = sImp
        val autoRetry: Boolean = retry
        val backToBack: Boolean = b2b
        val sdkLatencyMs: Float = latency
        val mediatorLatencyMs: Float? = mediatorLatency
    }

    class UnfilledAd(
        val format: AdFormat,
        val slot: Int,
        floor: Float?,
        val reason: String,
        sAgo: Float,
        sameSession: Boolean,
        retry: Boolean,
        b2b: Boolean,
        mediatorLatency: Float?,
    ) {
        val floor: Float? = floor
        val sinceResponseS: Float = sAgo
        val currentSession: Boolean = sameSession
        val autoRetry: Boolean = retry
        val backToBack: Boolean = b2b
        val mediatorLatencyMs: Float? = mediatorLatency
    }

    class Device(
        deviceMemoryMb: Float?,
        val batteryLevel: Float?,
        val deviceType: DeviceType,
        val connectionType: ConnectionType,
        val country: String?,
        val platform: Platform,
        val initOutcome: InitOutcome,
        initLatencySec: Float,
    ) {
        val deviceMemoryMb: Float? = deviceMemoryMb
        val initDelayS: Float = initLatencySec
    }

    class User(sessionCount: Float, lastSessionLength: Float, sInstall: Float?, sSdkInit: Float) {
        val sdkSessionCount: Float = sessionCount
        val sdkLastSessionLengthS: Float = lastSessionLength
        val sinceInstallS: Float? = sInstall
        val sdkCurrentSessionLengthS: Float = sSdkInit
    }
}
