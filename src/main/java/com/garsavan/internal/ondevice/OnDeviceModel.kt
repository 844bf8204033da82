/*
 * Runs a TensorEngine forward pass over named float inputs on one background thread while the
 * calling coroutine suspends under a deadline, and reports the outcome as an InferenceResult
 * carrying the elapsed milliseconds. run checks the inputs against the ModelSignature, claims the
 * single running slot under a lock, hands the pass to the executor and waits on a
 * CompletableDeferred. The lock guards two flags, closed and running, which run, close and the
 * worker thread all read and write. The engine is released from close only when no pass is
 * running, and otherwise from finished once the pass ends.
 */
package com.garsavan.internal.ondevice

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * On-device inference runner. Keeps the forward pass off every caller's
 * thread. [run] may be called from any coroutine. The actual forward pass
 * runs on a single dedicated worker thread, and the caller suspends until the
 * result arrives or the timeout expires.
 *
 * Reliability guarantees:
 *  - a forward pass that never returns does not wedge the runner forever: the
 *    caller times out, and further calls fail fast with [InferenceError.Busy]
 *    instead of queueing up behind a stuck call (see [run]);
 *  - teardown is safe to race with in-flight work: [close] refuses new work at
 *    once and the engine is only released once no forward pass is running.
 *
 * **Only one forward pass is in flight at a time.** Calls issued while another
 * is still running, including after a timeout, are rejected with
 * [InferenceError.Busy] rather than overlapping the run already executing on
 * the worker thread.
 *
 * [close] closes the engine too, and a runner must be closed, or it keeps its
 * worker thread and its engine.
 */
public class OnDeviceModel(
    private val engine: TensorEngine,
    public val signature: ModelSignature,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : Closeable {
    /**
     * Private monitor that guards both closed and running, so their check-and-set steps in run,
     * close and finished are atomic together.
     */
    private val lock = Any()
    /**
     * Once set by close it is never cleared, so a closed runner answers every later run with
     * InferenceError.Closed.
     */
    private var closed = false

    /**
     * True while the worker thread is executing a forward pass. It stays set
     * past a [run] that gave up on a timeout, for as long as the pass still
     * holds the worker thread. [run] refuses to queue a second pass behind
     * one, and [close] defers [release] while it is set, so the engine is
     * never entered by two passes, and never closed while one is still
     * inside it.
     */
    private var running = false

    /**
     * One daemon worker thread, shared across the runner's whole lifetime,
     * not a thread per pass.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, THREAD_NAME).apply { isDaemon = true }
    }

    public suspend fun run(
        inputs: Map<String, FloatArray>,
        timeout: Duration = DEFAULT_TIMEOUT,
    ): InferenceResult {
        // The mark is taken before validation, so every reported time, failures included, covers
        // the whole call: checking, handing off and waiting.
        val started = timeSource.markNow()

        invalidInput(inputs)?.let { detail ->
            return failure(started, InferenceError.InvalidInput(detail))
        }

        // Claim the worker, or say no. Refusing a second concurrent pass here
        // (instead of queueing it behind the first) is what keeps two passes
        // out of the engine at once, and what keeps a timed-out-but-still-
        // running pass from blocking the caller past its own deadline.
        synchronized(lock) {
            if (closed) return failure(started, InferenceError.Closed)
            if (running) return failure(started, InferenceError.Busy)
            running = true
        }

        // Bridges the worker thread back to the suspended caller. Completing it from a plain
        // thread resumes the coroutine awaiting it.
        val outcome = CompletableDeferred<Result<Map<String, FloatArray>>>()
        try {
            executor.execute {
                // Capture the failure instead of letting `engine.run` throw on
                // the worker thread; it is reported below as
                // InferenceError.ExecutionFailed.
                val result = runCatching { engine.run(inputs) }
                // Clearing running before completing the deferred means a caller resumed by the
                // result can start its next run at once without getting Busy.
                finished()
                outcome.complete(result)
            }
        } catch (_: RejectedExecutionException) {
            // The executor has already been shut down by a concurrent close().
            finished()
            return failure(started, InferenceError.Closed)
        }

        // On timeout only the await is cancelled, not the engine pass. The deferred is completed
        // later with nobody waiting, and that result is dropped. With the default 150 ms and a
        // pass that takes 400 ms, the caller gets Timeout at about 150 ms, and runs issued between
        // then and 400 ms get Busy.
        return when (val result = withTimeoutOrNull(timeout) { outcome.await() }) {
            null ->
                // The pass that outlived its deadline keeps the worker thread;
                // no cause is reported.
                failure(started, InferenceError.Timeout(timeout, cause = null))
            else -> result.fold(
                onSuccess = { InferenceResult.Success(it, elapsedMs(started)) },
                onFailure = { failure(started, InferenceError.ExecutionFailed(it.toString(), it)) },
            )
        }
    }

    private fun failure(started: TimeMark, error: InferenceError) =
        InferenceResult.Failure(error, elapsedMs(started))

    /**
     * Closes the runner and releases its engine. Refuses further [run] calls
     * at once, even if a forward pass is still in flight; if one is, the
     * engine is released as soon as that pass returns. This returns before
     * then, so a [run]/[close] race is cheap for the caller.
     */
    override fun close() {
        synchronized(lock) {
            // A second close finds closed already set and returns, so the engine is closed at most
            // once from this path.
            if (closed) return
            closed = true
            // Release now only when no pass is inside the engine. Otherwise
            // the worker releases it once the current pass finishes.
            if (running) return
        }
        release()
    }

    /**
     * Runs on the worker thread after every pass, however the pass ended:
     * completed or failed by [TensorEngine.run] throwing. It is also called
     * when the pass could not be scheduled.
     *
     * The lock orders this against [close], which runs on another thread, so
     * exactly one of the two releases the engine.
     */
    private fun finished() {
        val releaseEngine = synchronized(lock) {
            running = false
            closed
        }

        // When this runs on the worker, release calls shutdown from inside the executor's own
        // task. shutdown does not wait for tasks, so this cannot deadlock.
        if (releaseEngine) release()
    }

    /**
     * Stops the worker, then closes the engine. [ExecutorService.shutdown]
     * lets an already-started task run to completion and accepts no new ones.
     * A failure while closing the engine is ignored.
     */
    private fun release() {
        executor.shutdown()
        runCatching { engine.close() }
    }

    private fun invalidInput(inputs: Map<String, FloatArray>): String? {
        // Compares the key sets exactly. A missing name and an extra name are both rejected, for
        // example inputs {a, b} against a model expecting {a}.
        if (inputs.keys != signature.inputs.keys) {
            // The names are sorted so the message is the same whatever order the map iterates in.
            return "inputs ${inputs.keys.sorted()}, model expects ${signature.inputs.keys.sorted()}"
        }
        for ((name, shape) in signature.inputs) {
            // getValue cannot fail here, because the key sets were just found equal.
            val valueCount = inputs.getValue(name).size
            // Count-only and rank-blind: only the number of values is checked
            // against the shape's element count.
            if (valueCount != shape.elementCount) {
                // An input of 5 floats against a shape whose elementCount is 6 is rejected. An
                // input of 6 floats passes, whatever the shape's rank.
                return "input $name has $valueCount values, shape $shape needs ${shape.elementCount}"
            }
        }
        return null
    }

    /**
     * Gives fractional milliseconds from the injected TimeSource, so tests can pass a controllable
     * source.
     */
    private fun elapsedMs(started: TimeMark): Double =
        started.elapsedNow().toDouble(DurationUnit.MILLISECONDS)

    public companion object {
        private const val THREAD_NAME = "GarsavanOnDeviceModel"

        /** Default time [run] waits for a forward pass. */
        public val DEFAULT_TIMEOUT: Duration = 150.toDuration(DurationUnit.MILLISECONDS)
    }
}
