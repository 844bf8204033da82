/*
 * Validates a FloorModelInput by building a lazy sequence of (field name, passed) pairs in a fixed
 * order, then reporting the name of the first pair that fails. Because the sequence is lazy,
 * evaluation stops at the first failure, so later fields are never examined. Integer fields are
 * checked against ranges. Numeric fields go through finite, which accepts null but rejects NaN and
 * infinities.
 */
package com.garsavan.internal.ondevice.floor

import kotlin.math.abs
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

/**
 * Checks the fields of a [FloorModelInput] for out-of-range or non-finite values.
 */
internal object FloorModelInputValidator {

    /** @return the name of the first invalid field, or null if [input] is valid. */
    fun firstInvalid(input: FloorModelInput): String? {
        // firstOrNull stops at the first false pair and returns its name. Null means every check
        // passed, including when the lists are empty.
        return checks(input).firstOrNull { !it.second }?.first
    }

    /** Lazily yields each field name paired with whether its value is valid. */
    private fun checks(x: FloorModelInput): Sequence<Pair<String, Boolean>> {
        return sequence {
            // Top-level slot accepts only 1 or 2, while the per-ad slots below also accept 0.
            yield("slot" to (x.slot in 1..2))
            yield("local_hour" to (x.localHour in 0..23))
            yield("local_weekday" to (x.localWeekday in 0..6))
            yield("session_impressions_format" to finite(x.sessionImpressionsFormat))
            yield("session_impressions" to finite(x.sessionImpressions))
            yield("since_last_imp_s" to finite(x.sinceLastImpS))
            // The range is half-open, so 0.0 passes and 1.0 fails. NaN also fails because every
            // comparison with NaN is false.
            yield("random_u" to (x.randomU in 0f..<1f))

            for ((i, v) in x.extras.withIndex()) {
                // If the conversion to Float overflows to infinity, the value is reported as
                // invalid even though the original was finite.
                yield("extras[$i]" to finite(v.toFloat()))
            }

            for ((i, ad) in x.recentFilledAds.withIndex()) {
                // The index comes from withIndex, so a bad cpm on the third ad is reported as
                // recent_filled_ads[2].cpm.
                val p = "recent_filled_ads[$i]."
                yield(p + "slot" to (ad.slot in 0..2))
                yield(p + "cpm" to finite(ad.cpm))
                yield(p + "floor" to finite(ad.floor))
                yield(p + "since_response_s" to finite(ad.sinceResponseS))
                yield(p + "since_impressed_s" to finite(ad.sinceImpressedS))
                yield(p + "sdk_latency_ms" to finite(ad.sdkLatencyMs))
                yield(p + "mediator_latency_ms" to finite(ad.mediatorLatencyMs))
            }

            for ((i, ad) in x.recentUnfilledAds.withIndex()) {
                val p = "recent_unfilled_ads[$i]."
                yield(p + "slot" to (ad.slot in 0..2))
                yield(p + "floor" to finite(ad.floor))
                yield(p + "since_response_s" to finite(ad.sinceResponseS))
                yield(p + "mediator_latency_ms" to finite(ad.mediatorLatencyMs))
            }

            val d = x.device
            yield("device.device_memory_mb" to finite(d.deviceMemoryMb))
            // A null battery level passes. Otherwise the closed range 0..1 applies, so NaN fails.
            yield("device.battery_level" to (d.batteryLevel == null || d.batteryLevel in 0f..1f))
            yield("device.init_delay_s" to finite(d.initDelayS))

            val u = x.user
            yield("user.sdk_session_count" to finite(u.sdkSessionCount))
            yield("user.sdk_last_session_length_s" to finite(u.sdkLastSessionLengthS))
            yield("user.since_install_s" to finite(u.sinceInstallS))
            yield("user.sdk_current_session_length_s" to finite(u.sdkCurrentSessionLengthS))
        }
    }

    /** A missing value counts as finite; NaN and infinities do not. */
    internal fun finite(x: Float?) = x == null || abs(x) <= Float.MAX_VALUE
}
