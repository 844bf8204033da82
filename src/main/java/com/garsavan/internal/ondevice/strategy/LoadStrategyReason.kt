/*
 * Gives each strategy outcome a stable wire name and maps load failures and inference fallbacks
 * onto it. Both of overloads use exhaustive when expressions, so adding a value to either source
 * enum fails to compile until a mapping is chosen here.
 */
package com.garsavan.internal.ondevice.strategy

import com.garsavan.internal.ondevice.floor.FloorModelLoadFailure

/**
 * Closed wire enum for the on-device load strategy reason, shared by the load phase and
 * the inference phase. The load-failure and fallback enums are mapped exhaustively.
 */
enum class LoadStrategyReason(val wireName: String) {
    NOT_ENABLED("notEnabled"),
    MODEL_READY("modelReady"),
    INVALID_STRATEGY("invalidStrategy"),

    // Load-attempt failures.
    LOAD_FAILED("loadFailed"),
    LOAD_TIMEOUT("loadTimeout"),
    DOWNLOAD_FAILED("downloadFailed"),

    // Inference-phase fallbacks (OnDeviceFallbackReason).
    INFERENCE_ERROR("inferenceError"),
    TIMEOUT("timeout"),
    INVALID_INPUT("invalidInput"),
    INVALID_OUTPUT("invalidOutput"),

    /**
     * Neither of overload produces this value, so it can only be assigned directly.
     */
    INCOMPATIBLE_AD_UNITS("incompatibleAdUnits"),
    ;

    internal companion object {
        fun of(failure: FloorModelLoadFailure): LoadStrategyReason =
            when (failure) {
                FloorModelLoadFailure.LOAD_FAILED -> LOAD_FAILED
                FloorModelLoadFailure.INVALID_INPUT -> INVALID_INPUT
                FloorModelLoadFailure.INVALID_OUTPUT -> INVALID_OUTPUT
            }

        fun of(fallback: OnDeviceFallbackReason): LoadStrategyReason =
            when (fallback) {
                OnDeviceFallbackReason.INFERENCE_ERROR -> INFERENCE_ERROR
                OnDeviceFallbackReason.TIMEOUT -> TIMEOUT
                // INVALID_INPUT and INVALID_OUTPUT are targets of both mappings, so the wire value
                // alone cannot show whether the load phase or the inference phase produced it.
                OnDeviceFallbackReason.INVALID_INPUT -> INVALID_INPUT
                OnDeviceFallbackReason.INVALID_OUTPUT -> INVALID_OUTPUT
            }
    }
}
