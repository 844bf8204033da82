// Part of the LiteRT interpreter stand-in: runs this stand-in's model format.
//
//   {"format": "linear-v1",
//    "inputs":  [{"name": "context", "shape": [1, 9]}, ...],
//    "outputs": [{"name": "floor", "shape": [1], "activation": "exp", "bias": -0.9,
//                 "weights": {"context": [0, 0.3, ...]}}, ...]}
//
// An output is activation(bias + sum over its weighted inputs of w[i % n] * x[i]), n being the
// length of that input's weight list (so a list as long as a row weighs every row alike).
// Activations: linear, exp, sigmoid, step (1 when the sum is above 0, else 0).
package org.tensorflow.lite

import java.nio.FloatBuffer
import kotlin.math.exp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int

internal class LinearModelInterpreter(modelJson: String) : InterpreterApi {
    private class Spec(private val name: String, private val shape: IntArray) : Tensor {
        val size = shape.fold(1) { count, dim -> count * dim }
        override fun name() = name
        override fun shape() = shape.copyOf()
    }

    private class Output(val spec: Spec, val activation: String, val bias: Float, val weights: Map<Int, FloatArray>)

    private val inputs: List<Spec>
    private val outputs: List<Output>
    @Volatile private var closed = false

    init {
        val root = Json.parseToJsonElement(modelJson).jsonObject
        require(root["format"]?.jsonPrimitive?.content == FORMAT) { "not a $FORMAT model" }
        inputs = root.getValue("inputs").jsonArray.map { spec(it.jsonObject) }
        val inputIndex = inputs.withIndex().associate { (i, spec) -> spec.name() to i }
        outputs = root.getValue("outputs").jsonArray.map { element ->
            val block = element.jsonObject
            val spec = spec(block)
            require(spec.size == 1) { "output ${spec.name()} must hold one value" }
            val activation = block["activation"]?.jsonPrimitive?.content ?: "linear"
            require(activation in ACTIVATIONS) { "unknown activation $activation" }
            val weights = block["weights"]?.jsonObject.orEmpty().map { (name, list) ->
                val index = requireNotNull(inputIndex[name]) { "weights for unknown input $name" }
                val w = list.jsonArray.map { it.jsonPrimitive.float }.toFloatArray()
                require(w.isNotEmpty() && inputs[index].size % w.size == 0) { "weights of $name don't divide its size" }
                index to w
            }.toMap()
            Output(spec, activation, block["bias"]?.jsonPrimitive?.float ?: 0f, weights)
        }
    }

    private fun spec(block: JsonObject) = Spec(
        block.getValue("name").jsonPrimitive.content,
        block.getValue("shape").jsonArray.map { it.jsonPrimitive.int }.toIntArray(),
    )

    override fun getInputTensorCount() = inputs.size
    override fun getOutputTensorCount() = outputs.size
    /**
     * A bad index throws IndexOutOfBoundsException from the list here, as does a bad output index
     * in runForMultipleInputsOutputs; LiteRT throws IllegalArgumentException for an invalid tensor
     * index.
     */
    override fun getInputTensor(inputIndex: Int): Tensor = inputs[inputIndex]
    override fun getOutputTensor(outputIndex: Int): Tensor = outputs[outputIndex].spec

    override fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        check(!closed) { "interpreter closed" }
        require(inputs.size == this.inputs.size) { "${inputs.size} inputs, model has ${this.inputs.size}" }
        val x = inputs.mapIndexed { i, value ->
            floats(value).also { require(it.size == this.inputs[i].size) { "input $i has ${it.size} values, needs ${this.inputs[i].size}" } }
        }
        for ((index, sink) in outputs) {
            val output = this.outputs[index]
            var sum = output.bias
            for ((input, w) in output.weights) x[input].forEachIndexed { i, value -> sum += w[i % w.size] * value }
            val y = when (output.activation) {
                "exp" -> exp(sum)
                "sigmoid" -> 1f / (1f + exp(-sum))
                "step" -> if (sum > 0f) 1f else 0f
                else -> sum
            }
            // Only FloatBuffer and FloatArray sinks are filled, always at index 0, without moving
            // a buffer's position; LiteRT also fills ByteBuffer and multi-dimensional arrays.
            when (sink) {
                is FloatBuffer -> sink.put(0, y)
                is FloatArray -> sink[0] = y
                else -> throw IllegalArgumentException("output $index: unsupported type ${sink.javaClass}")
            }
        }
    }

    /**
     * Only FloatArray and FloatBuffer inputs are read, a buffer from its position to its limit
     * through a duplicate; LiteRT also takes ByteBuffer and multi-dimensional arrays.
     */
    private fun floats(value: Any): FloatArray = when (value) {
        is FloatArray -> value
        is FloatBuffer -> FloatArray(value.remaining()).also { value.duplicate().get(it) }
        else -> throw IllegalArgumentException("unsupported input type ${value.javaClass}")
    }

    override fun close() {
        closed = true
    }

    private companion object {
        const val FORMAT = "linear-v1"
        val ACTIVATIONS = setOf("linear", "exp", "sigmoid", "step")
    }
}
