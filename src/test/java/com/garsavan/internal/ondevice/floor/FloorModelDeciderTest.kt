/*
 * Tests FloorModelDecider against a floor model backed by FakeEngine, logging through a
 * ModelInferenceLog whose sampler always accepts and whose sink appends to a list. A priced run
 * must give a Load that carries an InferenceStamp with the encoded tensors and the three raw
 * outputs as JSON. Each failure path must give a Fallback whose reason matches the logged record.
 * The last test calls the log directly to check that it hands the request's sample rate to the
 * sampler, drops unsampled records and sets modelRan per error kind.
 */
package com.garsavan.internal.ondevice.floor

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.strategy.OnDevice
import com.garsavan.internal.ondevice.InferenceError
import com.garsavan.internal.ondevice.InferenceResult
import com.garsavan.internal.ondevice.strategy.FloorDecision
import com.garsavan.internal.ondevice.strategy.FloorRequest
import com.garsavan.internal.ondevice.strategy.HighCpmSlot
import com.garsavan.internal.ondevice.strategy.InferenceStamp
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason.INFERENCE_ERROR
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason.INVALID_INPUT
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason.INVALID_OUTPUT
import com.garsavan.internal.ondevice.strategy.OnDeviceFallbackReason.TIMEOUT
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FloorModelDecider's decision and fallback branches, and what ModelInferenceLog records of them. */
@RunWith(RobolectricTestRunner::class)
class FloorModelDeciderTest {
    /**
     * Every ModelInference the log emits lands here; the tests read the single or the last entry
     * to see what was logged for the latest decision.
     */
    private val records = mutableListOf<ModelInference>()
    /**
     * The sampler always returns true, so every record reaches the sink. The Unconfined dispatcher
     * starts launched work in the calling thread, which lets assertions read records right after
     * decide returns.
     */
    private val log = ModelInferenceLog(CoroutineScope(Dispatchers.Unconfined), { true }) { records += it }
    /**
     * The counter for generated inference ids; JUnit builds a new instance for each test, so the
     * first decision in a test is always "inf-1".
     */
    private var ids = 0

    /**
     * An interstitial request for slot ONE on unit "high-1" whose extras [0.5, 0.0] match
     * floorInput's default and FakeEngine's two-extra signature; rate is what the log's sampler
     * receives.
     */
    private fun request(model: FloorModel, rate: Double = 1.0) = FloorRequest(
        model, GarsavanAdFormatType.INTER, HighCpmSlot.ONE, AdUnit("high-1"), "load-1",
        OnDevice("model-url", listOf(0.5, 0.0), rate, emptyMap()),
    )

    /**
     * The input supplier is re-run on each decide call, so a supplier that throws fails only that
     * decision. The 100 ms timeout is what the 400 ms engine sleeps below exceed, and the
     * pre-increment makes the ids inf-1, inf-2 and so on.
     */
    private fun decider(input: () -> FloorModelInput) =
        FloorModelDecider({ input() }, timeout = 100.milliseconds, inferenceIds = { "inf-${++ids}" }, inferenceLog = log)

    @Test
    fun pricedRunLoadsWithItsStamp() = runBlocking {
        val input = floorInput()
        // The engine answers floor 0.61 with error 0 and the default avp 0.7, which is a priced,
        // valid run.
        val engine = FakeEngine { outputs(0.61f) }
        val model = floorModel(engine)
        val decision = decider { input }.decide(request(model))

        // The expected tensors come from the same transform and encode steps, so the stamp check
        // proves the decider passes the encoded input through unchanged.
        val encoded = FloorTensorEncoding.encode(FloorFeatureTransform.transform(input))
        // The JSON holds the three engine outputs; "model-url" is the URL that floorModel gives
        // the model.
        val stamp = InferenceStamp(
            "inf-1", encoded, """{"predicted_avp_raw":0.7,"floor_plus_epsilon":0.61,"error":0.0}""", "model-url", "floor", 1,
        )
        assertEquals(FloorDecision.Load(0.61, stamp), decision)
        val record = records.single()
        // A successful run is logged with modelRan true and no fallback reason.
        assertEquals(listOf("inf-1", encoded, true, null), listOf(record.inferenceId, record.tensors, record.modelRan, record.fallbackReason))
        // The delta is needed because 0.61f widened to Double is about 0.6100000143, not 0.61.
        assertEquals(0.61, record.floorPlusEpsilon!!, 1e-6)

        // A caller that already gave up still gets the answer, but the log calls it a timeout.
        val late = request(model).apply { wait.giveUp() }
        // The request was given up before decide ran, but the Load still comes back with the exact
        // floor.
        assertEquals(0.61, (decider { input }.decide(late) as FloorDecision.Load).overrideFloor, 0.0)
        // The decision is a Load, yet the log records TIMEOUT because the caller had stopped
        // waiting.
        assertEquals(TIMEOUT, records.last().fallbackReason)
    }

    @Test
    fun failuresFallBackWithTheirReasons() = runBlocking {
        // One engine is shared by every case; each case only swaps its answer.
        val engine = FakeEngine { outputs(0.61f) }
        val model = floorModel(engine)
        // answer, input, expected reason, inputs encoded, model ran
        suspend fun case(answer: (Map<String, FloatArray>) -> Map<String, FloatArray>, input: () -> FloorModelInput = { floorInput() }): List<Any> {
            // The engine's run count is taken before the call, so comparing it afterwards tells
            // whether this call reached the engine.
            engine.answer = answer
            val runs = engine.runs
            // Every case must fall back; a Load would fail the cast and so the test.
            val d = decider(input).decide(request(model)) as FloorDecision.Fallback
            // The result is: reason, whether inputs were encoded, whether the engine ran, whether
            // the logged reason matches, and whether the log says the model ran.
            return listOf(d.reason, d.modelInputs != null, engine.runs > runs, records.last().fallbackReason == d.reason, records.last().modelRan)
        }
        val ok: (Map<String, FloatArray>) -> Map<String, FloatArray> = { outputs(0.61f) }
        // An error output of 1 is refused although the floor is valid.
        assertEquals(listOf(INVALID_OUTPUT, true, true, true, true), case({ outputs(0.61f, error = 1f) }))
        // An error of 0.5 is refused too, as are a zero floor and a NaN floor below.
        assertEquals(listOf(INVALID_OUTPUT, true, true, true, true), case({ outputs(0.61f, error = 0.5f) }))
        assertEquals(listOf(INVALID_OUTPUT, true, true, true, true), case({ outputs(0f) }))
        assertEquals(listOf(INVALID_OUTPUT, true, true, true, true), case({ outputs(Float.NaN) }))
        // An engine that throws ran the model, so the log says modelRan even though the reason is
        // INFERENCE_ERROR.
        assertEquals(listOf(INFERENCE_ERROR, true, true, true, true), case({ error("engine broke") }))
        // Rejected by the validator: nothing encoded, the model not run.
        assertEquals(listOf(INVALID_INPUT, false, false, true, false), case(ok, { floorInput(slot = 0) }))
        // Valid, but not the model's signature (3 extras for 2): refused by the runner.
        assertEquals(listOf(INVALID_INPUT, true, false, true, false), case(ok, { floorInput(extras = listOf(0f, 0f, 0f)) }))
        // A supplier that throws fails before any encoding, so no inputs exist and the engine
        // stays untouched.
        assertEquals(listOf(INFERENCE_ERROR, false, false, true, false), case(ok, { error("no history") }))

        // A pass past the timeout, then a call while it still holds the worker (Busy).
        assertEquals(listOf(TIMEOUT, true, true, true, true), case({ Thread.sleep(400); outputs(0.61f) }))
        // The earlier 400 ms pass still holds the worker, so this call is turned away as Busy,
        // reported as TIMEOUT, and never reaches the engine.
        assertEquals(listOf(TIMEOUT, true, false, true, false), case(ok))
        // Waits until the slow pass has ended so the worker is free for the next case.
        Thread.sleep(400)
        // Once the model is closed, the next decision encodes its inputs but cannot run them,
        // giving INFERENCE_ERROR.
        model.model.close()
        assertEquals(listOf(INFERENCE_ERROR, true, false, true, false), case(ok))
    }

    @Test
    fun inferenceLogSamplesAtTheRequestRate() = runBlocking {
        val rates = mutableListOf<Double>()
        var sampled = false
        val emitted = mutableListOf<ModelInference>()
        // The sampler keeps each rate it is asked about and answers with the current value of
        // sampled.
        val sampledLog = ModelInferenceLog(CoroutineScope(Dispatchers.Unconfined), { rates += it; sampled }) { emitted += it }
        // A rate of 0.25 must reach the sampler unchanged.
        val request = request(floorModel(FakeEngine { outputs(1f) }), rate = 0.25)
        fun record(result: InferenceResult?, reason: OnDeviceFallbackReason? = null) =
            sampledLog.record(request, "inf", null, null, result, reason)

        // With sampled false, the sampler is asked once with 0.25 and nothing is emitted.
        record(InferenceResult.Success(outputs(0.5f), 1.0))
        assertEquals(listOf(0.25), rates)
        assertEquals(0, emitted.size)

        sampled = true
        // Map plus replaces the one-value avp output with a two-value one.
        val twoValues = outputs(0.5f) + (StubFloorModel.OUTPUT_PREDICTED_AVP_RAW to floatArrayOf(1f, 2f))
        record(InferenceResult.Success(twoValues, 1.0))
        record(InferenceResult.Success(outputs(Float.POSITIVE_INFINITY), 1.0))
        // An avp with two values is logged as null while the floor 0.5 is kept; an infinite floor
        // is logged as null while avp 0.7 is kept.
        assertEquals(listOf(null to 0.5f, 0.7f to null), emitted.map { it.avpRawPredicted?.toFloat() to it.floorPlusEpsilon?.toFloat() })
        // Whether the model ran: a timeout or an engine error ran it, a refused call did not.
        record(InferenceResult.Failure(InferenceError.Timeout(1.milliseconds, null), 1.0), TIMEOUT)
        // An engine failure counts as a run, as the timeout before it does; Busy, InvalidInput and
        // a null result do not.
        record(InferenceResult.Failure(InferenceError.ExecutionFailed("x", Exception()), 1.0), INFERENCE_ERROR)
        record(InferenceResult.Failure(InferenceError.Busy, 1.0), TIMEOUT)
        record(InferenceResult.Failure(InferenceError.InvalidInput("x"), 1.0), INVALID_INPUT)
        record(null, INVALID_INPUT)
        assertEquals(listOf(true, true, false, false, false), emitted.drop(2).map { it.modelRan })
        // Failure records carry no avp value.
        assertNull(emitted.last().avpRawPredicted)
    }
}
