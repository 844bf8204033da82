/*
 * The tensor contract between the SDK and the floor model file a strategy names: the input tensor
 * names and sizes, the output names and the contract version stamped on each decision.
 */
package com.garsavan.internal.ondevice.floor

import com.garsavan.internal.ondevice.floor.FloorFeatureTransform as T

internal object StubFloorModel {
    const val INPUT_CONTEXT = "context"
    const val INPUT_USER_EXTRAS = "user_extras"
    const val INPUT_FILLED_ADS = "recent_filled_ads"
    const val INPUT_UNFILLED_ADS = "recent_unfilled_ads"
    const val INPUT_DEVICE = "device"
    const val INPUT_USER = "user"

    /** The raw predicted ad value, logged only. */
    const val OUTPUT_PREDICTED_AVP_RAW = "predicted_avp_raw"
    /** The floor to send with the request. */
    const val OUTPUT_FLOOR_PLUS_EPSILON = "floor_plus_epsilon"
    /** 1 when the model declines to price the request, else 0. */
    const val OUTPUT_ERROR = "error"

    const val MODEL_TYPE = "floor"
    const val CONTRACT_VERSION = 1

    val OUTPUTS = listOf(OUTPUT_PREDICTED_AVP_RAW, OUTPUT_FLOOR_PLUS_EPSILON, OUTPUT_ERROR)

    /** Element count of each input tensor when the strategy declares [extras] extras. */
    fun inputSizes(extras: Int): Map<String, Int> = mapOf(
        INPUT_CONTEXT to T.CONTEXT_COLUMNS,
        INPUT_USER_EXTRAS to extras,
        INPUT_FILLED_ADS to T.MAX_FILLED_ROWS * T.FILLED_COLUMNS,
        INPUT_UNFILLED_ADS to T.MAX_UNFILLED_ROWS * T.UNFILLED_COLUMNS,
        INPUT_DEVICE to T.DEVICE_COLUMNS,
        INPUT_USER to T.USER_COLUMNS,
    )
}
