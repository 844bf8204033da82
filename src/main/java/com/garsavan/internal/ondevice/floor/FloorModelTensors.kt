/*
 * The six flat input tensors of one floor request, their encoding for stamps and logs (a JSON
 * object of base64 little-endian float32 arrays), and the string hashing FloorFeatureTransform uses
 * for networks, countries and reasons.
 */
package com.garsavan.internal.ondevice.floor

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject

class FloorModelTensors(
    val context: FloatArray,
    val userExtras: FloatArray,
    val filledAds: FloatArray,
    val unfilledAds: FloatArray,
    val device: FloatArray,
    val user: FloatArray,
) {
    /** The tensors under the model's input names. */
    fun byName(): Map<String, FloatArray> = linkedMapOf(
        StubFloorModel.INPUT_CONTEXT to context,
        StubFloorModel.INPUT_USER_EXTRAS to userExtras,
        StubFloorModel.INPUT_FILLED_ADS to filledAds,
        StubFloorModel.INPUT_UNFILLED_ADS to unfilledAds,
        StubFloorModel.INPUT_DEVICE to device,
        StubFloorModel.INPUT_USER to user,
    )
}

internal object FloorTensorEncoding {
    fun encode(tensors: FloorModelTensors): String =
        JsonObject(tensors.byName().mapValues { (_, values) -> JsonPrimitive(base64(values)) }).toString()

    private fun base64(values: FloatArray): String {
        val buffer = ByteBuffer.allocate(values.size * Float.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { buffer.putFloat(it) }
        return Base64.getEncoder().encodeToString(buffer.array())
    }
}

internal object FeatureHashing {
    const val BUCKETS = 1024

    /** 0 for a missing or empty value, otherwise 1 until [BUCKETS] from the value's FNV-1a hash. */
    fun bucket(value: String?): Int {
        if (value.isNullOrEmpty()) return 0
        var hash = FNV_OFFSET
        for (byte in value.toByteArray(Charsets.UTF_8)) hash = (hash xor (byte.toInt() and 0xff)) * FNV_PRIME
        return 1 + Integer.remainderUnsigned(hash, BUCKETS - 1)
    }

    private const val FNV_OFFSET = -0x7ee3623b // 0x811c9dc5
    private const val FNV_PRIME = 0x01000193
}
