/*
 * Exponential backoff for the loading loops: each wait doubles, up to a cap, until reset.
 */
package com.garsavan.ads.internal.service

internal class BackoffManager {

    private companion object {
        const val INITIAL_BACKOFF_MILLIS = 1_000L
        const val MAX_BACKOFF_MILLIS = 60_000L
    }

    private var attempts = 0

    /** The next wait: 1 s, 2 s, 4 s, ... capped at 60 s. Each call advances the sequence. */
    @Synchronized
    fun getNextBackoffMillis(): Long {
        val millis = (INITIAL_BACKOFF_MILLIS shl attempts.coerceAtMost(6)).coerceAtMost(MAX_BACKOFF_MILLIS)
        attempts++
        return millis
    }

    /** Starts the sequence over at the initial wait. */
    @Synchronized
    fun reset() {
        attempts = 0
    }
}
