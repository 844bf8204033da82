/*
 * What one OnDeviceModel.run call gives back: the outputs or the error, each with the milliseconds
 * the whole call took.
 */
package com.garsavan.internal.ondevice

import kotlin.time.Duration

public sealed interface InferenceResult {
    public val elapsedMs: Double

    public data class Success(val outputs: Map<String, FloatArray>, override val elapsedMs: Double) : InferenceResult

    public data class Failure(val error: InferenceError, override val elapsedMs: Double) : InferenceResult
}

/** Why a run gave no outputs; [message] is a readable summary. */
public sealed class InferenceError(public val message: String) {
    /** The inputs do not match the model's signature. */
    public class InvalidInput(public val detail: String) : InferenceError("invalid input: $detail")

    /** Another forward pass still holds the worker. */
    public data object Busy : InferenceError("a forward pass is still running")

    /** The runner was closed. */
    public data object Closed : InferenceError("the model is closed")

    /** No result within [timeout]; the pass may still be running. */
    public class Timeout(public val timeout: Duration, public val cause: Throwable?) :
        InferenceError("no result within $timeout")

    /** The engine threw during the pass. */
    public class ExecutionFailed(public val detail: String, public val cause: Throwable) :
        InferenceError("forward pass failed: $detail")
}
