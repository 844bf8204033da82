// Stand-in for Play services LiteRT (com.google.android.gms:play-services-tflite-java): initialize
// makes the system runtime available. Here that runtime is the plain-JVM linear model interpreter
// of the org.tensorflow.lite stand-in, so initialization always succeeds at once.
package com.google.android.gms.tflite.java

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object TfLite {
    @JvmStatic
    fun initialize(context: Context): Task<Void> =
        TaskCompletionSource<Void>().apply { setResult(null) }.task
}
