/*
 * The one load a mediator ad instance has in flight, and the show gate of that instance. await
 * runs the forward and start steps and suspends until a mediator callback resolves the load. A
 * load asked for while a show is in flight is Ignored at once; a load still waiting when a show
 * ends is released as Ignored, since the mediator keeps its answer to itself.
 */
package com.garsavan.ads.internal.adapter

import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred

internal class PendingLoad(private val timeSource: TimeSource = TimeSource.Monotonic) : ShowGate {
    private val lock = Any()
    private var waiting: CompletableDeferred<LoadOutcome>? = null
    private var showStartedAt: TimeMark? = null

    /**
     * Runs [forward] then [start] and waits for [resolve]. A second call while one waits shares
     * the waiting load's outcome without starting another mediator load.
     */
    suspend fun await(forward: () -> Unit, start: () -> Unit): LoadOutcome {
        var joined: CompletableDeferred<LoadOutcome>? = null
        val deferred: CompletableDeferred<LoadOutcome>
        synchronized(lock) {
            if (showStartedAt != null) return LoadOutcome.Ignored
            joined = waiting
            deferred = joined ?: CompletableDeferred<LoadOutcome>().also { waiting = it }
        }
        if (joined != null) return deferred.await()
        try {
            forward()
            // The start step may call back synchronously; the deferred is already registered.
            start()
            return deferred.await()
        } finally {
            // Cancellation or a throwing step must not leave this load registered.
            synchronized(lock) { if (waiting === deferred) waiting = null }
        }
    }

    /** Answers the waiting load; false when no load was waiting. */
    fun resolve(outcome: LoadOutcome): Boolean {
        val deferred = synchronized(lock) { waiting.also { waiting = null } } ?: return false
        return deferred.complete(outcome)
    }

    override fun <T> whileShowStarts(block: () -> T): T {
        val previous = synchronized(lock) { showStartedAt.also { showStartedAt = timeSource.markNow() } }
        try {
            return block()
        } catch (cause: Throwable) {
            synchronized(lock) { showStartedAt = previous }
            throw cause
        }
    }

    override fun showEnded(): Boolean {
        val released = synchronized(lock) {
            showStartedAt = null
            waiting.also { waiting = null }
        } ?: return false
        released.complete(LoadOutcome.Ignored)
        return true
    }

    override val showInFlightFor: Duration?
        get() = synchronized(lock) { showStartedAt?.elapsedNow() }
}
