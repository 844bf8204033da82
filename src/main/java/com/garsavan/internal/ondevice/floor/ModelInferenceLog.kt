/*
 * Turns each sampled on-device floor inference call into a ModelInference record and passes it to
 * an injected emit function. record first asks isSampled with the request's inference sample rate,
 * and only then launches a coroutine on the supplied scope, so the caller never waits on emission.
 * Inside, model outputs are read only from a successful result, each reduced to one finite number,
 * and modelRan separates failures where the model executed from those where it never ran.
 */
package com.garsavan.internal.ondevice.floor

import com.garsavan.internal.ondevice.InferenceError
import com.garsavan.internal.ondevice.InferenceResult
import com.garsavan.internal.ondevice.strategy.FloorRequest
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Emits per-call outcome records (`ModelInference`) for the on-device floor model.
 *  Calls are sampled at the request's on-device inference sample rate; emission runs
 *  on the supplied `scope`.
 */
internal class ModelInferenceLog(
    private val scope: CoroutineScope,
    private val isSampled: (Double) -> Boolean,
    private val emit: suspend (ModelInference) -> Unit,
) {
    /** Records one on-device inference call, if it is sampled. */
    fun record(
        request: FloorRequest,
        inferenceId: String,
        input: FloorModelInput?,
        tensors: String?,
        result: InferenceResult?,
        fallbackReason: OnDeviceFallbackReason?,
    ) {
        // A false answer drops the call before any coroutine is created, so unsampled calls cost
        // only this check.
        if (!isSampled(request.onDevice.inferenceSampleRate)) return
        scope.launch {
            // A Failure or null result gives null outputs, so both prediction fields come out
            // null; a Success whose named array holds more than one value also yields null for
            // that field.
            val outputs = (result as? InferenceResult.Success)?.outputs
            val record =
                ModelInference(
                    request = request,
                    inferenceId = inferenceId,
                    input = input,
                    tensors = tensors,
                    avpRawPredicted = outputs.finite(StubFloorModel.OUTPUT_PREDICTED_AVP_RAW),
                    floorPlusEpsilon = outputs.finite(StubFloorModel.OUTPUT_FLOOR_PLUS_EPSILON),
                    modelRan = result?.modelRan() ?: false,
                    fallbackReason = fallbackReason,
                )
            // Runs inside the launched coroutine, so an exception thrown here goes to the scope's
            // job and handler, not to the caller of record.
            emit(record)
        }
    }

    /** The single value of the named output, or null if it is absent, not a single value, or not finite. */
    private fun Map<String, FloatArray>?.finite(name: String): Double? =
        this?.get(name)?.singleOrNull()?.toDouble()?.takeIf { abs(it) <= Double.MAX_VALUE }

    /** True when the model was actually executed (successfully, or failing by timeout or execution error). */
    private fun InferenceResult.modelRan(): Boolean =
        when (this) {
            is InferenceResult.Success -> true
            is InferenceResult.Failure ->
                when (error) {
                    is InferenceError.Timeout, is InferenceError.ExecutionFailed -> true
                    is InferenceError.InvalidInput, InferenceError.Busy, InferenceError.Closed -> false
                }
        }

    private companion object {
        const val TAG = "ModelInferenceLog"
    }
}
