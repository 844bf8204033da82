/*
 * The SDK's one entry to on-device inference: prepares the runtime (Play services LiteRT) and
 * opens a model file as a ready OnDeviceModel runner.
 */
package com.garsavan.internal.ondevice

import java.io.File

public class OnDeviceModelRuntime(private val runtime: TensorRuntime) {
    /** Opens [modelFile] as a runner; throws IllegalStateException when the runtime is unavailable. */
    public suspend fun open(modelFile: File): OnDeviceModel {
        check(runtime.prepare()) { "on-device runtime unavailable" }
        val engine = runtime.open(modelFile)
        return OnDeviceModel(engine, engine.signature)
    }
}
