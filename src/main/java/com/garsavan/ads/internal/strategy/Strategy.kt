/*
 * The typed strategy StrategyParser reads from a strategy response, with the pieces it is made of:
 * per-format settings, in-session slots, the on-device block or the reason it was rejected, the
 * diagnostics of the parse and the raw blocks as received.
 */
package com.garsavan.ads.internal.strategy

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class Strategy(
    val requestId: String,
    val settings: Settings,
    val inSession: Map<GarsavanAdFormatType, InSessionFormat>,
    val onDevice: OnDevice?,
    val onDeviceRejection: OnDeviceRejection?,
    val diagnostics: List<StrategyDiagnostic>,
    val raw: RawBlocks,
)

data class FormatSettings(
    val lowCpmShowPercentage: Double,
    val cooldownSeconds: Int,
)

data class RewardedSettings(
    val lowCpmShowPercentage: Double,
    val cooldownSeconds: Int,
    /** Lets a ready interstitial be shown for a rewarded request. */
    val swapRvInter: Boolean,
    /** Factor the rewarded value is scaled by before an interstitial may replace it. */
    val swapRvInterMultiplier: Double,
)

/** In-session slots of one format: a fallback unit and the high-CPM units, in order. */
data class InSessionFormat(
    val fallback: AdUnit?,
    val highCpmAdUnits: List<AdUnit>,
    val enableExtraSlot: Boolean,
    val slotFloorMultiplierOneLoaded: Double,
    val slotFloorMultiplierTwoLoaded: Double,
    val waitForFallback: Boolean,
)

/** The on-device floor model block. */
data class OnDevice(
    val modelUrl: String,
    val extras: List<Double>,
    val inferenceSampleRate: Double,
    val formats: Map<GarsavanAdFormatType, OnDeviceFormat>,
)

data class OnDeviceFormat(
    val fallback: AdUnit,
    val highCpmAdUnits: List<AdUnit>,
    val waitForFallback: Boolean,
)

/** Why the onDevice block was not taken, and where in the response. */
data class OnDeviceRejection(val reason: Reason, val pointer: String) {
    enum class Reason {
        MALFORMED,
        MISSING_MODEL_URL,
        INVALID_MODEL_URL,
        TOO_MANY_EXTRAS,
        NO_FORMATS,
        MISSING_FALLBACK,
        INVALID_AD_UNIT_ID,
        INVALID_SLOT_COUNT,
        DUPLICATE_AD_UNIT_ID,
    }
}

/** A value the parser dropped or defaulted, at [pointer]. */
data class StrategyDiagnostic(val code: Code, val pointer: String) {
    enum class Code { BLANK_AD_UNIT_ID_DROPPED, OUT_OF_RANGE_DEFAULTED }
}

/** The blocks as they came in the response; null when absent. */
data class RawBlocks(
    val settings: JsonObject?,
    val inSession: JsonObject?,
    val onDevice: JsonElement?,
)

sealed class StrategyParseResult {
    data class Parsed(val strategy: Strategy) : StrategyParseResult()
    /** The response is structurally wrong at [pointer]. */
    data class Malformed(val pointer: String, val reason: String) : StrategyParseResult()
}
