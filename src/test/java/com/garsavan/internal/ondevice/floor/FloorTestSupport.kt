// Shared by the issue 11 rule tests: floor model inputs with plain defaults, and a floor model whose
// engine answers what the test says.
package com.garsavan.internal.ondevice.floor

import com.garsavan.internal.ondevice.ModelSignature
import com.garsavan.internal.ondevice.OnDeviceModel
import com.garsavan.internal.ondevice.TensorEngine
import com.garsavan.internal.ondevice.TensorShape
import com.garsavan.internal.ondevice.floor.FloorModelInput.AdFormat.INTERSTITIAL

/**
 * The defaults pass validation: slot 1, hour 12, random_u 0.5 (1 is refused), and two extras to
 * match FakeEngine's default signature; nullable fields use null to mark a missing value.
 */
fun floorInput(
    slot: Int = 1,
    hour: Int = 12,
    sLastImp: Float? = null,
    randU: Float = 0.5f,
    extras: List<Float> = listOf(0.5f, 0f),
    filled: List<FloorModelInput.FilledAd> = emptyList(),
    unfilled: List<FloorModelInput.UnfilledAd> = emptyList(),
    battery: Float? = 0.8f,
    sinceInstall: Float? = 100f,
) = FloorModelInput(
    INTERSTITIAL, slot, hour, 0, 1, 2, sLastImp, randU, extras, filled, unfilled,
    FloorModelInput.Device(
        512f, battery, FloorModelInput.DeviceType.PHONE, FloorModelInput.ConnectionType.WIFI, "us",
        FloorModelInput.Platform.ANDROID, FloorModelInput.InitOutcome.FRESH, 1.5f,
    ),
    FloorModelInput.User(3f, 60f, sinceInstall, 30f),
)

/**
 * A filled ad from network "net" with cpm 1 and no floor; only its age, availability, cpm, slot
 * and floor vary between tests.
 */
fun filledAd(sAgo: Float, available: Boolean = false, cpm: Float = 1f, slot: Int = 1, floor: Float? = null) =
    FloorModelInput.FilledAd(INTERSTITIAL, slot, "net", cpm, floor, sAgo, true, available, null, true, false, 100f, null)

/**
 * An unfilled ad with reason "no_fill"; only its age and slot vary.
 */
fun unfilledAd(sAgo: Float, slot: Int = 1) =
    FloorModelInput.UnfilledAd(INTERSTITIAL, slot, null, "no_fill", sAgo, true, false, false, null)

/** A floor model contract engine (for [extras] extras) that answers each pass with [answer]. */
class FakeEngine(extras: Int = 2, var answer: (Map<String, FloatArray>) -> Map<String, FloatArray>) : TensorEngine {
    // @Volatile because the decider may run the engine on another thread while the test reads the
    // count.
    @Volatile var runs = 0
    // The input widths come from StubFloorModel for the given extras count, and every output is
    // one float, so inputs with three extras do not fit a two-extra engine.
    override val signature = ModelSignature(
        StubFloorModel.inputSizes(extras).mapValues { TensorShape(listOf(it.value)) },
        StubFloorModel.OUTPUTS.associateWith { TensorShape(listOf(1)) },
    )

    override fun run(inputs: Map<String, FloatArray>): Map<String, FloatArray> {
        // The counter rises before answer is called, so an answer that throws still counts as a
        // pass.
        runs++
        return answer(inputs)
    }

    // Closing does nothing here; closing the wrapping model is what stops later runs.
    override fun close() = Unit
}

/** The contract outputs of one run. */
fun outputs(floor: Float, error: Float = 0f, avp: Float = 0.7f) = mapOf(
    StubFloorModel.OUTPUT_PREDICTED_AVP_RAW to floatArrayOf(avp),
    StubFloorModel.OUTPUT_FLOOR_PLUS_EPSILON to floatArrayOf(floor),
    StubFloorModel.OUTPUT_ERROR to floatArrayOf(error),
)

/**
 * Wraps the engine in an OnDeviceModel with the engine's own signature, under StubFloorModel's
 * model type and contract version.
 */
internal fun floorModel(engine: FakeEngine, url: String = "model-url") =
    FloorModel(OnDeviceModel(engine, engine.signature), url, StubFloorModel.MODEL_TYPE, StubFloorModel.CONTRACT_VERSION)
