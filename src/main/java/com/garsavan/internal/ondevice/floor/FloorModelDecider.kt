/*
 * Turns a FloorRequest into a FloorDecision by running an on-device model, and returns a fallback
 * with a reason when any step fails. Each call to decide builds a private Inference holder with a
 * fresh id, which walks the steps in order and keeps the built input and the encoded string.
 * Whatever of those exists reaches both the fallback and the log. Only the model run is held under
 * the shared mutex, so input building, validation and encoding can overlap across callers. Success
 * and fallback exits record the inference before they return, and a cancelled call records only
 * when its caller has given up.
 */
package com.garsavan.internal.ondevice.floor

import com.garsavan.internal.ondevice.InferenceError
import com.garsavan.internal.ondevice.InferenceResult
import com.garsavan.internal.ondevice.OnDeviceModel
import com.garsavan.internal.ondevice.strategy.FloorDecider
import com.garsavan.internal.ondevice.strategy.FloorDecision
import com.garsavan.internal.ondevice.strategy.FloorRequest
import com.garsavan.internal.ondevice.strategy.InferenceStamp
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason
import com.garsavan.internal.util.GarsavanLogger

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.time.Duration

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the floor model behind the [FloorDecider] seam.
 *
 * The pipeline is: **build the inputs → validate → transform → encode → run → read**.
 *
 * - The **inputs** come from [inputs] (see `FloorModelInput`).
 * - The numeric glue and the encoding of the tensors live in [FloorFeatureTransform]
 *   and [FloorTensorEncoding], so this decider carries none of its own.
 *
 * The model is run as `run(name -> tensor)`. The output is read by [FloorModelOutput],
 * which finds each output by name from the model's signature:
 * - a priced output gives the override floor
 * - an unpriced output (`error` is `1`) means the row was not priced
 *
 * When the ask can't be safely answered (timeout, build failure, invalid input or output,
 * inference error), this decider returns a [FloorDecision.Fallback] carrying the
 * [OnDeviceFallbackReason]. Inferences are serialized so backends do not need to be
 * thread-safe; each run is bounded by [timeout].
 */
internal class FloorModelDecider(
    private val inputs: suspend (FloorRequest) -> FloorModelInput,
    /** How long one inference may run. */
    private val timeout: Duration = OnDeviceModel.DEFAULT_TIMEOUT,
    /** A fresh id for each inference. */
    private val inferenceIds: () -> String = { UUID.randomUUID().toString() },
    /** Records each inference, if set. */
    private val inferenceLog: ModelInferenceLog? = null,
) : FloorDecider {

    /** Runs inferences one at a time — backends aren't assumed to be thread-safe. */
    private val oneAtATime = Mutex()

    override suspend fun decide(request: FloorRequest): FloorDecision {
        // Each call gets its own Inference, so the mutable input and encoded fields are never
        // shared between concurrent calls. Only the mutex is shared.
        val inference = Inference(request, inferenceIds())
        try {
            return inference.decide()
        } catch (cancellation: CancellationException) {
            // A caller that gave up is recorded as a timeout fallback.
            if (request.wait.gaveUp) inference.record(null, OnDeviceFallbackReason.TIMEOUT)
            // Rethrown after recording, so cancellation still propagates to the coroutine
            // machinery instead of becoming a decision.
            throw cancellation
        }
    }

    // Maps model errors onto fallback reasons. Busy joins Timeout, so a backend that refuses the
    // run is reported like one that ran too long.
    private fun reason(error: InferenceError): OnDeviceFallbackReason = when (error) {
        is InferenceError.InvalidInput -> OnDeviceFallbackReason.INVALID_INPUT
        is InferenceError.Timeout, InferenceError.Busy -> OnDeviceFallbackReason.TIMEOUT
        is InferenceError.ExecutionFailed, InferenceError.Closed -> OnDeviceFallbackReason.INFERENCE_ERROR
    }

    /** Carries one ask down the pipeline, and hands it to the inference log on the way out. */
    private inner class Inference(private val request: FloorRequest, private val inferenceId: String) {

        /** The encoded tensors, once we get that far — absent if we couldn't even build
         *  them, so the log record carries only what actually existed. */
        private var encoded: String? = null

        /** The inputs once built — absent if we couldn't even get that far, so the log record
         *  carries only what actually existed. */
        private var input: FloorModelInput? = null

        suspend fun decide(): FloorDecision {
            val modelInput = try {
                inputs(request)
            } catch (cancellation: CancellationException) {
                // CancellationException is an Exception, so without this branch the catch-all
                // below would turn a cancelled build into an INFERENCE_ERROR fallback.
                throw cancellation
            } catch (e: Exception) {
                // Returns before input or encoded is set, so both the fallback and the log record
                // carry null for them.
                return fallback(OnDeviceFallbackReason.INFERENCE_ERROR, "can't build the input: $e")
            }
            // Stored before validation, so a rejected input still reaches the log.
            input = modelInput

            // Invalid inputs are rejected before inference.
            FloorModelInputValidator.firstInvalid(modelInput)?.let { problem ->
                return fallback(OnDeviceFallbackReason.INVALID_INPUT, "invalid input at $problem")
            }

            val tensors = FloorFeatureTransform.transform(modelInput)
            val modelInputs = FloorTensorEncoding.encode(tensors)
            // Set before the caller is notified and before the run, so every later fallback
            // carries these encoded inputs in Fallback.modelInputs.
            encoded = modelInputs

            // Tells the waiting caller that the tensors are built.
            request.wait.tensorsBuilt(modelInputs)

            val model = request.model
            // Only the run itself is inside the lock; a second call waits here until the first run
            // returns.
            val result = oneAtATime.withLock { model.model.run(tensors.byName(), timeout) }

            // A failure maps through reason(). A success is read against the model signature's
            // outputs, and only the Priced case produces a Load.
            return when (result) {
                is InferenceResult.Failure ->
                    fallback(reason(result.error), result.error.message, result)

                is InferenceResult.Success -> when (val output = FloorModelOutput.of(result.outputs, model.model.signature.outputs)) {
                    is FloorModelOutput.Priced -> {
                        // The outputs are read by name from the model's signature.
                        val stamp = InferenceStamp(
                            inferenceId = inferenceId,
                            modelInputs = modelInputs,
                            modelOutputs = output.modelOutputs,
                            modelUrl = model.modelUrl,
                            modelType = model.modelType,
                            modelContractVersion = model.modelContractVersion,
                        )
                        // Recorded before the decision is returned.
                        record(result, null)
                        // The log already holds this inference by now, with outcome null unless
                        // the caller has stopped waiting.
                        FloorDecision.Load(output.overrideFloor, stamp)
                    }
                    is FloorModelOutput.Unpriced ->
                        fallback(OnDeviceFallbackReason.INVALID_OUTPUT, "the model returned error 1", result)
                    is FloorModelOutput.Invalid ->
                        fallback(OnDeviceFallbackReason.INVALID_OUTPUT, output.message, result)
                }
            }
        }

        /** Returns a [FloorDecision.Fallback] that carries the reason and the encoded inputs,
         *  and hands the inference to the log on the way out. */
        fun fallback(
            reason: OnDeviceFallbackReason,
            message: String,
            result: InferenceResult? = null,
        ): FloorDecision.Fallback {
            // Logs the reason by its wire name so the warning matches what the fallback reports.
            GarsavanLogger.warn(TAG, "Floor model fell back (${reason.wireName}): $message")
            // Recorded before the fallback is returned.
            record(result, reason)
            // The message is passed through unchanged: for an Invalid output it is that output's
            // own message, and for a failed run it is the error's message.
            return FloorDecision.Fallback(reason = reason, modelInputs = encoded, message = message)
        }

        /**
         * Hands this inference to the log. A caller that has stopped waiting gets it recorded
         * as a [OnDeviceFallbackReason.TIMEOUT] fallback, whatever actually happened.
         */
        fun record(result: InferenceResult?, fallbackReason: OnDeviceFallbackReason?) {
            // The outcome comes from answer(), not only from the argument. For example, a Priced
            // success records with fallbackReason null, but if answer() returns false the outcome logged is
            // TIMEOUT. If answer() returns true, the given reason, or null, is kept.
            val outcome = if (!request.wait.answer()) OnDeviceFallbackReason.TIMEOUT else fallbackReason
            // Does nothing when no log is configured; the decision is unaffected either way.
            inferenceLog?.record(request, inferenceId, input, encoded, result, outcome)
        }
    }

    companion object {
        /**
         * Tag passed to GarsavanLogger for this decider's fallback warnings.
         */
        const val TAG = "FloorModelDecider"
    }
}
