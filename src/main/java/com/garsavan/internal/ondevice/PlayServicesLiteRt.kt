/*
 * Prepares the LiteRT runtime from Google Play services and opens model files with it. prepare
 * starts initialization at most once at a time, shares the pending Task under a lock between
 * concurrent callers and waits for it up to a timeout. It forgets a task that finished
 * unsuccessfully so a later call can try again. open builds an interpreter limited to the
 * system-provided runtime.
 */
package com.garsavan.internal.ondevice

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tflite.java.TfLite
import com.garsavan.internal.util.GarsavanLogger
import java.io.File
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tensorflow.lite.InterpreterApi

/**
 * Uses LiteRT from Google Play services as one possible runtime.
 */
class PlayServicesLiteRt(
    private val context: Context,
    private val initializeTimeout: Duration = 30.seconds,
    private val initialize: (Context) -> Task<Void> = TfLite::initialize,
    private val createInterpreter: (File, InterpreterApi.Options) -> InterpreterApi =
        InterpreterApi::create,
) : TensorRuntime {
    private val lock = Any()
    /**
     * Guarded by lock; holds the running or successful initialization so every caller awaits the
     * same Task.
     */
    private var initialization: Task<Void>? = null

    override suspend fun prepare(): Boolean {
        val task = synchronized(lock) {
            initialization ?: try {
                initialize(context.applicationContext).also { initialization = it }
            } catch (error: Throwable) {
                GarsavanLogger.warn(TAG, "TfLite.initialize threw", error)
                // Returns from prepare itself out of the inline synchronized block; initialization
                // stays null, so the next call retries.
                return false
            }
        }
        // A timeout yields null and so false, but the task itself keeps running.
        val success = withTimeoutOrNull(initializeTimeout) { task.awaitSuccess() } ?: false
        if (!success) {
            GarsavanLogger.warn(TAG, "LiteRT from Google Play services is unavailable", task.exceptionOrNull())
            // A task still running after a timeout is kept, so the next prepare waits on it
            // instead of starting a second one.
            if (task.isComplete) {
                synchronized(lock) {
                    // The identity check avoids clearing a newer task that another caller has
                    // already stored.
                    if (initialization === task) initialization = null
                }
            }
        }
        return success
    }

    override fun open(modelFile: File): TensorEngine {
        val options = InterpreterApi.Options().setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY)
        return LiteRtTensorEngine(createInterpreter(modelFile, options))
    }

    private suspend fun Task<Void>.awaitSuccess(): Boolean {
        if (isComplete) return isSuccessful
        return suspendCancellableCoroutine { continuation ->
            addOnCompleteListener(Runnable::run) {
                continuation.resume(isSuccessful)
            }
        }
    }

    /**
     * Reads the exception only once the task has completed; a timed-out task logs no cause.
     */
    private fun Task<Void>.exceptionOrNull(): Exception? =
        if (isComplete) exception else null

    companion object {
        private const val TAG = "PlayServicesLiteRt"
    }
}
