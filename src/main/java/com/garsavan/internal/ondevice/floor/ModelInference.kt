/*
 * One sampled on-device floor inference as ModelInferenceLog hands it on: the request, what was
 * built, the two model outputs when the model answered, whether it ran, and the fallback reason.
 */
package com.garsavan.internal.ondevice.floor

import com.garsavan.internal.ondevice.strategy.FloorRequest
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason

internal data class ModelInference(
    val request: FloorRequest,
    val inferenceId: String,
    val input: FloorModelInput?,
    val tensors: String?,
    val avpRawPredicted: Double?,
    val floorPlusEpsilon: Double?,
    val modelRan: Boolean,
    val fallbackReason: OnDeviceFallbackReason?,
)
