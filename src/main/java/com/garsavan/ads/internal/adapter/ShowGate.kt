/*
 * Tracks whether a show is in flight for one ad unit, so loads for that unit can be refused while
 * the ad is on screen.
 */
package com.garsavan.ads.internal.adapter

import kotlin.time.Duration

internal interface ShowGate {
    /** Marks a show as started while [block] runs the native show; undone if [block] throws. */
    fun <T> whileShowStarts(block: () -> T): T

    /** Marks the show as ended; true when that released a load that was still waiting. */
    fun showEnded(): Boolean

    /** How long the current show has been in flight, or null when none is. */
    val showInFlightFor: Duration?

    /** A gate that never records anything. */
    object Noop : ShowGate {
        override fun <T> whileShowStarts(block: () -> T): T = block()
        override fun showEnded(): Boolean = false
        override val showInFlightFor: Duration? get() = null
    }
}
