// Stand-in for LiteRT's interpreter API (org.tensorflow.lite:tensorflow-lite-api), which has no
// plain-JVM runtime here. create opens a model file of this stand-in's own format, run by
// LinearModelInterpreter: a JSON file with named input tensors and single-value outputs, each output
// an activation of a bias plus weighted sums of the inputs.
package org.tensorflow.lite

import java.io.File

interface InterpreterApi : AutoCloseable {
    fun getInputTensorCount(): Int
    fun getOutputTensorCount(): Int
    fun getInputTensor(inputIndex: Int): Tensor
    fun getOutputTensor(outputIndex: Int): Tensor

    /** Runs once; inputs in input order as FloatBuffer or FloatArray, outputs by index into FloatBuffer or FloatArray. */
    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>)

    override fun close()

    /** The stand-in has one runtime, the system one, so the choice is taken and not kept. */
    class Options {
        fun setRuntime(runtime: TfLiteRuntime): Options = this

        enum class TfLiteRuntime { FROM_SYSTEM_ONLY }
    }

    companion object {
        /** Opens [modelFile]; throws IllegalArgumentException when it is not a model of this format. */
        @JvmStatic
        fun create(modelFile: File, options: Options): InterpreterApi = LinearModelInterpreter(modelFile.readText())
    }
}

interface Tensor {
    fun name(): String
    fun shape(): IntArray
}
