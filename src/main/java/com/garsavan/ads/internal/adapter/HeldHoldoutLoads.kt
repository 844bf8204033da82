/*
 * Parks load callbacks issued in holdout mode, keyed by format name and ad unit ID, so each can be
 * answered at most once with a fill or a failure. hold stores or replaces an entry and clear
 * discards it. deliverFill and deliverFailure remove the entry and post the answer, but only while
 * isHoldout still returns true. Removal happens before the holdout check, so a callback taken out
 * after holdout has ended is discarded, not re-parked.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.internal.util.AndroidHandler

/**
 * Holds [GarsavanAdsLoadCallback]s of loads during holdout mode, keyed by format and ad unit, so
 * they can later be answered with a fill or a failure.
 *
 * Thread safety: all map access is guarded by [lock]; answers are posted to the main handler.
 */
internal class HeldHoldoutLoads(private val isHoldout: () -> Boolean) {

    private val lock = Any()
    private val held = HashMap<String, GarsavanAdsLoadCallback>()

    /**
     * Parks the callback under its format/unit key, replacing any earlier parked load for the same
     * key (the older callback never fires).
     */
    fun hold(adFormatType: GarsavanAdFormatType, adUnitId: String, callback: GarsavanAdsLoadCallback) {
        synchronized(lock) { held[key(adFormatType, adUnitId)] = callback }
    }

    /** Drops a parked callback without answering it. */
    fun clear(adFormatType: GarsavanAdFormatType, adUnitId: String) {
        synchronized(lock) { held.remove(key(adFormatType, adUnitId)) }
    }

    /** Answers a parked load with the given ad. */
    fun deliverFill(adFormatType: GarsavanAdFormatType, adUnitId: String, garsavanAd: GarsavanAd): Boolean =
        deliver(adFormatType, adUnitId) { it.onAdLoadSuccess(garsavanAd) }

    /** Answers a parked load with the given error. */
    fun deliverFailure(adFormatType: GarsavanAdFormatType, adUnitId: String, error: GarsavanAdError): Boolean =
        deliver(adFormatType, adUnitId) { it.onAdLoadFailed(error) }

    /**
     * Removes the parked callback and, while still in holdout mode, posts the answer to the main
     * thread. Returns false when no callback was parked or holdout mode is no longer active (the
     * removed callback is then dropped).
     */
    private fun deliver(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        answer: (GarsavanAdsLoadCallback) -> Unit
    ): Boolean {
        // Removing inside the lock means that when two deliveries race for the same key, only one
        // gets the callback.
        val callback = synchronized(lock) { held.remove(key(adFormatType, adUnitId)) } ?: return false
        if (!isHoldout()) return false
        // The callback runs later on the handler's thread, outside the lock, so slow callback code
        // does not hold up other hold or deliver calls.
        AndroidHandler.createHandler().post { answer(callback) }
        return true
    }

    /**
     * For example, INTER with unit "abc" becomes "INTER:abc". Including the format name keeps the
     * same unit ID under two formats as separate entries.
     */
    private fun key(adFormatType: GarsavanAdFormatType, adUnitId: String): String =
        "${adFormatType.name}:$adUnitId"
}
