/*
 * Declares a continuous loading strategy built from an ad format adapter, an ad unit id, an
 * optional waterfall, a refresh resolver and a backoff manager, along with its helper types.
 * IdleBackoff waits out one backoff interval but returns early on a new wakeup or an extra flow
 * emission. The sealed result types describe what an on-device attempt or a waterfall pass
 * produced. LoadedAd ties an ad to the invalidation epoch of its source. ShowSignal passes one
 * show wakeup to a single waiter under its own lock.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.internal.util.GarsavanLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.withTimeoutOrNull

internal class ContinuousLoadingStrategy(
    private val adapter: AdFormatAdapter,
    private val adUnitId: String,
    private val waterfall: AdWaterfall?,
    private val refreshResolver: RefreshResolver,
    private val backoffManager: BackoffManager,
) : LoadingStrategy {

    /**
     * Idles the loading loop for the next backoff interval. The log message is written
     * only on entering the idle state; [exitIdle] resets the backoff.
     */
    inner class IdleBackoff(private val backoff: BackoffManager) {
        /**
         * Stays true across repeated idle calls until exitIdle, so the log line is written once
         * per idle stretch.
         */
        private var isIdle = false

        /**
         * With no flow given, only a wakeup count different from observedWakeupCount can end the
         * wait before the timeout.
         */
        suspend fun idle(logMessage: String, observedWakeupCount: Int, flow: Flow<Unit>? = null) {
            if (!isIdle) {
                GarsavanLogger.info("ContinuousLoadingStrategy", logMessage)
                isIdle = true
            }
            // Each call asks the backoff manager for a new interval. A timeout yields null and
            // simply returns; the merged flow only needs one value to end the wait.
            withTimeoutOrNull(backoff.getNextBackoffMillis()) {
                // Leave early on a new wakeup or when the given flow emits.
                merge(
                    flow ?: emptyFlow(),
                    wakeupCount.filter { it != observedWakeupCount }.map { },
                ).first()
            }
        }

        /**
         * Resets the backoff only after an idle stretch, so calling this while active leaves the
         * backoff state untouched.
         */
        fun exitIdle() {
            if (isIdle) {
                backoff.reset()
                isIdle = false
            }
        }
    }

    private sealed interface OnDeviceAttempt {
        /** Loading fell back instead of using an on-device candidate. */
        data object FellBack : OnDeviceAttempt

        /** There was no on-device candidate. */
        data object NoCandidate : OnDeviceAttempt

        /** An on-device load was attempted; [loadedAd] is null when it did not load. */
        data class Attempted(val loadedAd: LoadedAd?) : OnDeviceAttempt
    }

    private sealed interface WaterfallPass {
        /** A waterfall entry filled. */
        data class Filled(val loadedAd: LoadedAd) : WaterfallPass

        /** Entries were tried, nothing filled. */
        data object NoFill : WaterfallPass

        /** There was nothing to try. */
        data object NoCandidate : WaterfallPass
    }

    /** A loaded ad plus the invalidation epoch of the source it was loaded from. */
    data class LoadedAd(
        val ad: FullscreenAd,
        val invalidationBaseline: Int,
    )

    /**
     * Hands a show wakeup to the single registered waiter, or stocks it as pending
     * when nobody is waiting.
     */
    private class ShowSignal {
        /**
         * Several signals with no waiter collapse into this single flag, so the next await
         * consumes only one of them.
         */
        private var pending = false
        /**
         * Holds at most one continuation; registering a new one replaces the old one.
         */
        private var waiter: CancellableContinuation<Unit>? = null

        fun signal() {
            val waiter: CancellableContinuation<Unit>?
            synchronized(this) {
                waiter = this.waiter
                this.waiter = null
                if (waiter == null) {
                    pending = true
                }
            }
            // The waiter is resumed after the lock is released, so resume never runs while this
            // object's monitor is held.
            waiter?.resume(Unit)
        }

        /**
         * Consumes a stocked wakeup or registers [continuation] as the waiter.
         * Returns true only when the caller must suspend.
         */
        fun await(continuation: CancellableContinuation<Unit>): Boolean {
            // A stocked wakeup is consumed and false is returned, so the caller goes on without
            // suspending.
            return synchronized(this) {
                if (pending) {
                    pending = false
                    false
                } else {
                    waiter = continuation
                    true
                }
            }
        }

        /**
         * Clears the slot while returning it, so the same continuation cannot be handed out twice.
         */
        fun takeWaiter(): CancellableContinuation<Unit>? {
            return synchronized(this) {
                waiter.also { waiter = null }
            }
        }

        /**
         * The identity check keeps a cancelled continuation from clearing a newer waiter that has
         * replaced it.
         */
        fun cancel(continuation: CancellableContinuation<Unit>) {
            synchronized(this) {
                if (waiter === continuation) {
                    waiter = null
                }
            }
        }
    }
}
