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

/** The properties of a sampled on-device inference event. */
internal fun ModelInference.toEventProperties(): Map<String, Any?> = mapOf(
    "inferenceId" to inferenceId, "adFormat" to request.format.name, "slot" to request.slot.number,
    "adUnitId" to request.adUnit.adUnitId, "adLoadId" to request.adLoadId,
    "modelUrl" to request.model.modelUrl, "modelType" to request.model.modelType,
    "modelContractVersion" to request.model.modelContractVersion, "tensors" to tensors,
    "avpRawPredicted" to avpRawPredicted, "floorPlusEpsilon" to floorPlusEpsilon,
    "modelRan" to modelRan, "fallbackReason" to fallbackReason?.wireName,
)
