// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): a Task that
// completes once, with listeners run on the executor they were added with, and the
// TaskCompletionSource that completes it.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

abstract class Task<TResult> {
    abstract val isComplete: Boolean
    abstract val isSuccessful: Boolean
    /** The failure, once the task completed unsuccessfully. */
    abstract val exception: Exception?
    abstract fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult>
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

class TaskCompletionSource<TResult> {
    private val state = SourceTask<TResult>()
    val task: Task<TResult> get() = state

    /**
     * The result is dropped and the task just completes successfully, whereas Play services keeps
     * it for getResult, which this stub's Task does not offer.
     */
    fun setResult(result: TResult?) = state.complete(null)

    private class SourceTask<TResult> : Task<TResult>() {
        private val listeners = mutableListOf<Pair<Executor, OnCompleteListener<TResult>>>()
        @Volatile private var done = false
        @Volatile private var failure: Exception? = null

        override val isComplete: Boolean get() = done
        override val isSuccessful: Boolean get() = done && failure == null
        override val exception: Exception? get() = failure

        override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
            val runNow = synchronized(this) { done.also { if (!it) listeners += executor to listener } }
            if (runNow) executor.execute { listener.onComplete(this) }
            return this
        }

        fun complete(error: Exception?) {
            val waiting = synchronized(this) {
                check(!done) { "task already completed" }
                failure = error
                done = true
                listeners.toList().also { listeners.clear() }
            }
            waiting.forEach { (executor, listener) -> executor.execute { listener.onComplete(this) } }
        }
    }
}
