/*
 * Turns the injected clock, session, impression, history and device sources into one
 * FloorModelInput snapshot for a floor request. build reads each source once at the start, then
 * derives every age from the same captured time so that all fields refer to one instant. History
 * records are split on their filled flag into filled and unfilled rows, each tagged by whether it
 * belongs to the current SDK session. The companion functions map SDK enums and device strings
 * onto the model's enum types, with unrecognised values falling back to a default.
 */
package com.garsavan.internal.ondevice.floor

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.history.AdRequestFormat
import com.garsavan.ads.internal.history.AdRequestRecord
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.ondevice.strategy.FloorRequest
import com.garsavan.internal.service.CurrentSdkSessionSource
import com.garsavan.internal.service.SessionImpressions
import com.garsavan.internal.service.TimeProvider
import java.util.Calendar
import java.util.TimeZone
import kotlin.random.Random

/**
 * Assembles the live [FloorModelInput]: history split into filled/unfilled rows, session counters,
 * impression counts and device context.
 *
 * Every clock / random source is injected; no Android types. [build] is `suspend` because it awaits
 * the session, impression and [history] sources.
 */
internal class FloorModelInputBuilder(
    private val history: suspend () -> List<AdRequestRecord>,
    private val availableRecordIds: () -> Set<String>,
    private val sessions: CurrentSdkSessionSource,
    private val impressions: SessionImpressions,
    private val device: () -> FloorModelDeviceFacts,
    private val timeProvider: TimeProvider,
    private val timeZone: () -> TimeZone = { TimeZone.getDefault() },
    private val randomU: () -> Float = { Random.nextFloat() },
) {
    // Calls each source in order (clock, session, impressions for that session's count, history,
    // available ids, device) and then builds the snapshot without further suspension.
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    suspend fun build(request: FloorRequest): FloorModelInput {
        // Read once so that hour, day and every seconds-ago value share the same reference time.
        val now = timeProvider.currentTimeMillis()
        val session = sessions.currentSdkSession()
        val imps = impressions.read(session.sdkSessionCount)
        val records = history()
        val available = availableRecordIds()
        val facts = device()

        // Hour and weekday come from the injected time zone rather than UTC.
        val cal = Calendar.getInstance(timeZone()).apply { timeInMillis = now }
        val format = adFormat(request.format)
        // The weekday shift gives Sunday (1+5)%7=6, Monday (2+5)%7=0 and Saturday (7+5)%7=5.
        return FloorModelInput(
            format = format,
            slot = request.slot.number,
            hour = cal.get(Calendar.HOUR_OF_DAY),
            dow = (cal.get(Calendar.DAY_OF_WEEK) + DOW_SHIFT) % DAYS_PER_WEEK,
            sims = if (format == FloorModelInput.AdFormat.INTERSTITIAL) imps.interstitial else imps.rewarded,
            simsAll = imps.interstitial + imps.rewarded,
            sLastImp = imps.lastImpressionAt?.let { seconds(now - it) },
            randU = randomU(),
            extras = request.onDevice.extras.map { it.toFloat() },
            filled = records.filter { it.filled }.map { it.filledRow(now, session.sdkSessionCount, available) },
            unfilled = records.filter { !it.filled }.map { it.unfilledRow(now, session.sdkSessionCount) },
            device = FloorModelInput.Device(
                deviceMemoryMb = facts.memoryMb.takeIf { it > 0L }?.toFloat(),
                batteryLevel = facts.batteryLevel,
                deviceType = deviceType(facts.deviceType),
                connectionType = connectionType(facts.connectionType),
                country = facts.country?.ifBlank { null },
                platform = FloorModelInput.Platform.ANDROID,
                initOutcome = if (facts.initOutcome == InitOutcome.FRESH) {
                    // Any outcome other than FRESH is reported as CACHE.
                    FloorModelInput.InitOutcome.FRESH
                } else {
                    FloorModelInput.InitOutcome.CACHE
                },
                initLatencySec = if (facts.initOutcome == InitOutcome.FRESH) {
                    // Only a fresh init carries latency, and it is converted from milliseconds to
                    // seconds. For example, 1500 ms gives 1.5, and a missing value gives 0.
                    facts.initLatencyMs?.let { it / 1000f } ?: 0f
                } else {
                    // A cached init always reports zero latency, whatever latency the device facts
                    // hold.
                    0f
                },
            ),
            user = FloorModelInput.User(
                sessionCount = session.sdkSessionCount.toFloat(),
                lastSessionLength = session.sdkLastSessionLength.toFloat(),
                sInstall = facts.firstInstallTime?.let { seconds(now - it) },
                sSdkInit = seconds(now - session.startedAt),
            ),
        )
    }

    // Ages are measured from the response time (timestamp plus latency). For example, with
    // now=10000, timestamp=4000 and latency=1000, sAgo is 5.0. A missing cpm becomes 0. Retry and
    // b2b count only for a nonzero slot. isAvailable is true when the record id is in the available
    // set.
    private fun AdRequestRecord.filledRow(
        now: Long,
        sessionNumber: Long,
        available: Set<String>,
    ) = FloorModelInput.FilledAd(
        format = rowFormat(format),
        slot = slot,
        networkId = network,
        cpm = cpm?.toFloat() ?: 0f,
        floor = overrideBidFloor?.toFloat(),
        sAgo = seconds(now - (timestamp + latency)),
        sameSession = sdkSessionCount == sessionNumber,
        isAvailable = id in available,
        sImp = impTimestamp?.let { seconds(now - it) },
        retry = slot != 0 && autoRetryEnabled,
        b2b = slot != 0 && b2bEnabled,
        latency = latency.toFloat(),
        mediatorLatency = mediatorLatency?.toFloat(),
    )

    // Unfilled rows carry no cpm or network, and every one gets the NO_FILL reason. Their age and
    // flags use the same rules as the filled rows.
    private fun AdRequestRecord.unfilledRow(now: Long, sessionNumber: Long) = FloorModelInput.UnfilledAd(
        format = rowFormat(format),
        slot = slot,
        floor = overrideBidFloor?.toFloat(),
        reason = NO_FILL,
        sAgo = seconds(now - (timestamp + latency)),
        sameSession = sdkSessionCount == sessionNumber,
        retry = slot != 0 && autoRetryEnabled,
        b2b = slot != 0 && b2bEnabled,
        mediatorLatency = mediatorLatency?.toFloat(),
    )

    // Converts milliseconds to float seconds. A timestamp later than now gives a negative value.
    private fun seconds(ms: Long): Float = ms / 1000f

    companion object {
        private const val DAYS_PER_WEEK = 7
        private const val DOW_SHIFT = 5 // Calendar.DAY_OF_WEEK is Sunday=1 … Saturday=7; shifted so Monday=0
        /**
         * The reason string attached to every unfilled row.
         */
        const val NO_FILL = "no_fill"

        /**
         * Every format other than REWARD is treated as interstitial.
         */
        fun adFormat(format: GarsavanAdFormatType): FloorModelInput.AdFormat = when (format) {
            GarsavanAdFormatType.REWARD -> FloorModelInput.AdFormat.REWARDED
            else -> FloorModelInput.AdFormat.INTERSTITIAL
        }

        /**
         * This when has no else branch, so adding an AdRequestFormat constant will not compile
         * until it is mapped here.
         */
        fun rowFormat(format: AdRequestFormat): FloorModelInput.AdFormat = when (format) {
            AdRequestFormat.INTER -> FloorModelInput.AdFormat.INTERSTITIAL
            AdRequestFormat.REWARD -> FloorModelInput.AdFormat.REWARDED
        }

        /**
         * Matching is exact and case-sensitive, so any other string maps to UNKNOWN.
         */
        fun deviceType(type: String): FloorModelInput.DeviceType = when (type) {
            "phone" -> FloorModelInput.DeviceType.PHONE
            "tablet" -> FloorModelInput.DeviceType.TABLET
            else -> FloorModelInput.DeviceType.UNKNOWN
        }

        /**
         * ethernet and other both collapse to OTHER, and unrecognised strings map to UNKNOWN.
         */
        fun connectionType(type: String): FloorModelInput.ConnectionType = when (type) {
            "wifi" -> FloorModelInput.ConnectionType.WIFI
            "cellular" -> FloorModelInput.ConnectionType.CELLULAR
            "ethernet", "other" -> FloorModelInput.ConnectionType.OTHER
            else -> FloorModelInput.ConnectionType.UNKNOWN
        }
    }
}
