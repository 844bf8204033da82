/*
 * The seams between OnDeviceModel and a concrete runtime: a TensorRuntime prepares itself and opens
 * a model file as a TensorEngine, which runs one forward pass over named float tensors and tells
 * its input and output shapes through a ModelSignature.
 */
package com.garsavan.internal.ondevice

import java.io.Closeable
import java.io.File

/** One opened model. [run] is called from one thread at a time; [close] releases it. */
public interface TensorEngine : Closeable {
    public val signature: ModelSignature

    /** One forward pass: flat row-major inputs by name in, flat outputs by name out. */
    public fun run(inputs: Map<String, FloatArray>): Map<String, FloatArray>
}

/** A runtime that can open model files once [prepare] has succeeded. */
public interface TensorRuntime {
    /** Makes the runtime ready; false when it is unavailable on this device. */
    public suspend fun prepare(): Boolean

    /** Opens [modelFile]; throws when the file is not a model the runtime can run. */
    public fun open(modelFile: File): TensorEngine
}

/** The named input and output tensors of a model, with their shapes. */
public data class ModelSignature(
    val inputs: Map<String, TensorShape>,
    val outputs: Map<String, TensorShape>,
)

public data class TensorShape(val dims: List<Int>) {
    val elementCount: Int get() = dims.fold(1) { count, dim -> count * dim }
    override fun toString(): String = dims.toString()
}
