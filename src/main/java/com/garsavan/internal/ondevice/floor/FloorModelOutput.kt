/*
 * Reads one floor model run. Each contract output must be in the model's signature and hold one
 * finite value; error 1 means the model declined to price, error 0 with a positive floor gives the
 * override floor. Anything else is invalid.
 */
package com.garsavan.internal.ondevice.floor

import com.garsavan.internal.ondevice.TensorShape
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal sealed interface FloorModelOutput {
    /** [modelOutputs] is the JSON of every contract output, for the stamp. */
    data class Priced(val overrideFloor: Double, val modelOutputs: String) : FloorModelOutput
    data object Unpriced : FloorModelOutput
    data class Invalid(val message: String) : FloorModelOutput

    companion object {
        fun of(outputs: Map<String, FloatArray>, signature: Map<String, TensorShape>): FloorModelOutput {
            val values = LinkedHashMap<String, Float>()
            for (name in StubFloorModel.OUTPUTS) {
                if (name !in signature) return Invalid("the model has no output $name")
                val value = outputs[name]?.singleOrNull() ?: return Invalid("output $name is not one value")
                if (!value.isFinite()) return Invalid("output $name is not finite")
                values[name] = value
            }
            when (val error = values.getValue(StubFloorModel.OUTPUT_ERROR)) {
                1f -> return Unpriced
                0f -> Unit
                else -> return Invalid("error output is $error")
            }
            val floor = values.getValue(StubFloorModel.OUTPUT_FLOOR_PLUS_EPSILON)
            if (floor <= 0f) return Invalid("floor $floor is not positive")
            // The float's shortest decimal form, so 0.61f is sent as 0.61.
            return Priced(floor.toString().toDouble(), JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString())
        }
    }
}
