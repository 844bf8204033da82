/*
 * Per-format cooldown of the cooldown-group ad units: once such a unit was attempted, further
 * cooldown-group loads of that format wait out the cooldown, unless a load fills and resets it.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import java.util.concurrent.ConcurrentHashMap

internal class CooldownTracker {

    // Monotonic time of the last cooldown-group attempt per format.
    private val lastAttemptMillis = ConcurrentHashMap<GarsavanAdFormatType, Long>()

    private fun nowMillis(): Long = System.nanoTime() / 1_000_000L

    /** True while less than [cooldownSeconds] have passed since the format's last attempt. */
    fun isInCooldown(adFormatType: GarsavanAdFormatType, cooldownSeconds: Int): Boolean {
        val last = lastAttemptMillis[adFormatType] ?: return false
        return nowMillis() - last < cooldownSeconds * 1_000L
    }

    /** Starts the cooldown of the format now. */
    fun recordCooldownAttempt(adFormatType: GarsavanAdFormatType) {
        lastAttemptMillis[adFormatType] = nowMillis()
    }

    /** Ends the cooldown of the format. */
    fun reset(adFormatType: GarsavanAdFormatType) {
        lastAttemptMillis.remove(adFormatType)
    }
}
