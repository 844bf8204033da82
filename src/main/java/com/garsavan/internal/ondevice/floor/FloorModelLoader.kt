/*
 * Opens a downloaded floor model through the on-device runtime and checks its signature against the
 * floor model contract: the inputs by name and size (the user extras sized by the strategy's extras
 * count), and one value for each contract output. A model that fails a check is closed again.
 */
package com.garsavan.internal.ondevice.floor

import com.garsavan.internal.ondevice.DownloadedModel
import com.garsavan.internal.ondevice.ModelSignature
import com.garsavan.internal.ondevice.OnDeviceModel
import com.garsavan.internal.ondevice.OnDeviceModelRuntime
import kotlinx.coroutines.CancellationException

/** Why a floor model could not be put to use once it was on disk. */
internal enum class FloorModelLoadFailure { LOAD_FAILED, INVALID_INPUT, INVALID_OUTPUT }

/** A loaded floor model: its runner and what decisions are stamped with. */
internal class FloorModel(
    val model: OnDeviceModel,
    val modelUrl: String,
    val modelType: String,
    val modelContractVersion: Int,
)

internal sealed interface FloorModelLoadResult {
    data class Loaded(val model: FloorModel) : FloorModelLoadResult
    data class Failed(val failure: FloorModelLoadFailure, val message: String) : FloorModelLoadResult
    /** The model file could not be downloaded (only FloorModelSource gives this). */
    data class DownloadFailed(val message: String) : FloorModelLoadResult
}

internal class FloorModelLoader(private val runtime: OnDeviceModelRuntime) {
    suspend fun load(model: DownloadedModel, extras: Int): FloorModelLoadResult {
        val runner = try {
            runtime.open(model.file)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return FloorModelLoadResult.Failed(FloorModelLoadFailure.LOAD_FAILED, "can't open ${model.url}: $e")
        }
        mismatch(runner.signature, extras)?.let { failed ->
            runner.close()
            return failed
        }
        return FloorModelLoadResult.Loaded(
            FloorModel(runner, model.url, StubFloorModel.MODEL_TYPE, StubFloorModel.CONTRACT_VERSION),
        )
    }

    private fun mismatch(signature: ModelSignature, extras: Int): FloorModelLoadResult.Failed? {
        val expected = StubFloorModel.inputSizes(extras)
        val actual = signature.inputs.mapValues { it.value.elementCount }
        if (actual != expected) {
            return FloorModelLoadResult.Failed(FloorModelLoadFailure.INVALID_INPUT, "inputs $actual, contract needs $expected")
        }
        val badOutput = StubFloorModel.OUTPUTS.firstOrNull { signature.outputs[it]?.elementCount != 1 }
        if (badOutput != null) {
            return FloorModelLoadResult.Failed(FloorModelLoadFailure.INVALID_OUTPUT, "output $badOutput missing or not one value")
        }
        return null
    }
}
