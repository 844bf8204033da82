/*
 * The floor decision seam ContinuousLoadingStrategy asks for an on-device high-CPM slot: the
 * request, the wait handshake between the waiting caller and the decider, the two outcomes, and
 * the stamp a decided load carries.
 */
package com.garsavan.internal.ondevice.strategy

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.strategy.OnDevice
import com.garsavan.internal.ondevice.floor.FloorModel
import java.util.concurrent.atomic.AtomicInteger

internal interface FloorDecider {
    suspend fun decide(request: FloorRequest): FloorDecision
}

internal sealed interface FloorDecision {
    /** Load without a model floor; [modelInputs] are the encoded tensors when they were built. */
    data class Fallback(val reason: OnDeviceFallbackReason, val modelInputs: String?, val message: String) : FloorDecision

    /** Load with [overrideFloor]; [stamp] records the inference behind it. */
    data class Load(val overrideFloor: Double, val stamp: InferenceStamp) : FloorDecision
}

/** The ask for one high-CPM [slot] of [format], answered with [model] under the strategy's [onDevice] block. */
internal class FloorRequest(
    val model: FloorModel,
    val format: GarsavanAdFormatType,
    val slot: HighCpmSlot,
    val adUnit: AdUnit,
    val adLoadId: String,
    val onDevice: OnDevice,
) {
    val wait = FloorWait()
}

/**
 * Settles, once, whether the decider's answer reached a caller still waiting or came after the
 * caller gave up; it also keeps the encoded tensors so a caller that gives up can still report them.
 */
internal class FloorWait {
    private val state = AtomicInteger(WAITING)

    @Volatile
    var tensors: String? = null
        private set

    val gaveUp: Boolean get() = state.get() == GAVE_UP

    fun tensorsBuilt(encoded: String) {
        tensors = encoded
    }

    /** Called by the caller; true when it gave up before an answer, false when an answer is in hand. */
    fun giveUp(): Boolean = state.compareAndSet(WAITING, GAVE_UP)

    /** Called by the decider as it answers; false when the caller had already given up. */
    fun answer(): Boolean = state.compareAndSet(WAITING, ANSWERED) || state.get() == ANSWERED

    private companion object {
        const val WAITING = 0
        const val ANSWERED = 1
        const val GAVE_UP = 2
    }
}

internal enum class HighCpmSlot(val number: Int) { ONE(1), TWO(2) }

/** Why an on-device ask loaded without a model floor. */
internal enum class OnDeviceFallbackReason(val wireName: String) {
    INFERENCE_ERROR("inferenceError"),
    TIMEOUT("timeout"),
    INVALID_INPUT("invalidInput"),
    INVALID_OUTPUT("invalidOutput"),
}

/** The inference behind an on-device floor, stamped on the ad it was loaded with. */
data class InferenceStamp(
    val inferenceId: String,
    val modelInputs: String,
    val modelOutputs: String,
    val modelUrl: String,
    val modelType: String,
    val modelContractVersion: Int,
)

/** The decider used when no floor model can run: every ask falls back. */
internal object UnavailableFloorDecider : FloorDecider {
    override suspend fun decide(request: FloorRequest): FloorDecision =
        FloorDecision.Fallback(OnDeviceFallbackReason.INFERENCE_ERROR, null, "no on-device floor decider")
}
