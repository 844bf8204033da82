/*
 * Adapts a LiteRT InterpreterApi to TensorEngine: reads the tensor names and shapes once, feeds
 * each pass's inputs in the interpreter's input order as float buffers and collects every output
 * into a fresh float array.
 */
package com.garsavan.internal.ondevice

import java.nio.FloatBuffer
import org.tensorflow.lite.InterpreterApi

internal class LiteRtTensorEngine(private val interpreter: InterpreterApi) : TensorEngine {
    private val inputNames = List(interpreter.getInputTensorCount()) { interpreter.getInputTensor(it).name() }
    private val outputNames = List(interpreter.getOutputTensorCount()) { interpreter.getOutputTensor(it).name() }

    override val signature: ModelSignature = ModelSignature(
        inputs = inputNames.withIndex().associate { (i, name) -> name to TensorShape(interpreter.getInputTensor(i).shape().toList()) },
        outputs = outputNames.withIndex().associate { (i, name) -> name to TensorShape(interpreter.getOutputTensor(i).shape().toList()) },
    )

    override fun run(inputs: Map<String, FloatArray>): Map<String, FloatArray> {
        val feed = Array<Any>(inputNames.size) { FloatBuffer.wrap(inputs.getValue(inputNames[it])) }
        val outputs = outputNames.map { FloatArray(signature.outputs.getValue(it).elementCount) }
        val sinks = HashMap<Int, Any>()
        outputs.forEachIndexed { index, array -> sinks[index] = FloatBuffer.wrap(array) }
        interpreter.runForMultipleInputsOutputs(feed, sinks)
        return outputNames.zip(outputs).toMap()
    }

    override fun close() = interpreter.close()
}
