/*
 * Keeps one current show slot per ad unit in an atomic reference and routes native show callbacks
 * to it. install swaps in a new slot while the gate records a starting show, and rolls back if the
 * native call throws. emit builds an event against the current slot, ends the show on Hidden or
 * Failed, runs the diagnostic checks and then delivers the event. loadRefused lets a load break a
 * show that is stuck in flight. Every diagnostic goes through reportOnce, so each code is sent
 * remotely at most once per holder.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Holds the show slot for one ad unit and delivers every native show callback to it. At most one
 * slot is current at a time; installing a new one closes the one it replaces.
 */
internal class ShowSlotHolder(
    private val adUnitId: String = "",
    /**
     * The load currently in flight for this ad unit, for the drift check. A non-empty value that
     * differs from the slot's own `adLoadId` is reported as attribution drift.
     */
    private val liveAdLoadId: () -> String = { "" },
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
    /**
     * Tracks whether a show is in flight for this ad unit; a show starts through it and is
     * ended by Hidden or Failed, or when it has gone stale.
     */
    private val gate: ShowGate = ShowGate.Noop,
) {
    // This is null until the first install, and install's rollback can restore a null, so emit
    // must handle an empty reference.
    private val current = AtomicReference<ShowSlot?>()

    /**
     * Codes already reported by this holder; each diagnostic is sent at most once.
     */
    private val reportedCodes = ConcurrentHashMap<String, Boolean>()

    /**
     * Makes [slot] the current slot and runs the native show. If the native show throws, the
     * previous slot is restored and [slot] is closed; otherwise the previous slot is closed.
     */
    fun install(slot: ShowSlot, nativeShow: () -> Unit): ShowSlot =
        gate.whileShowStarts {
            // The slot is set before nativeShow runs, so callbacks fired during the native call
            // already find it.
            val replaced = current.getAndSet(slot)
            // On failure the rollback uses compareAndSet, so a slot that another install put in
            // meanwhile is not overwritten.
            try {
                nativeShow()
            } catch (cause: Throwable) {
                // A refused native show must not leave its slot installed.
                current.compareAndSet(slot, replaced)
                slot.close()
                throw cause
            }
            // The replaced slot is closed only after the native show succeeded; a failed show
            // leaves it current and open.
            replaced?.close()
            slot
        }

    /**
     * Builds the event for the current slot and sends it there. Reports an event with no slot in
     * flight, a load released when the show ends, attribution drift and a send after close.
     */
    fun emit(event: (ShowSlot) -> ShowEvent) {
        val slot = current.get()
        if (slot == null) {
            // A show callback nothing is waiting for.
            reportOnce("show_slot_no_slot_in_flight", mapOf("adUnitId" to adUnitId))
            return
        }
        val answer = event(slot)

        // Hidden and Failed end the show; if that released a waiting load, say so.
        if ((answer is ShowEvent.Hidden || answer is ShowEvent.Failed) && gate.showEnded()) {
            // This is reached only when showEnded returned true, and the && means showEnded is
            // called only for Hidden or Failed.
            GarsavanLogger.warn(
                TAG,
                "A load for $adUnitId was still waiting when its show ended; the mediator kept the answer, load again",
            )
            reportOnce(
                "show_slot_load_released_at_show_end",
                mapOf("adUnitId" to adUnitId, "event" to answer.eventName),
                message = "MET-14938 load released at show end",
            )
        }

        // Diagnostic only: the event is still sent to the current slot.
        val liveId = liveAdLoadId()
        // An empty live id skips the check; otherwise any mismatch, for any event type, is
        // reported once per holder, not once per slot.
        if (liveId.isNotEmpty() && slot.adLoadId != liveId) {
            reportOnce(
                "show_slot_attribution_drift",
                mapOf(
                    "adUnitId" to adUnitId,
                    "event" to answer.eventName,
                    "slotAdLoadId" to slot.adLoadId,
                    "liveAdLoadId" to liveId,
                    "slotRequestId" to slot.requestId,
                ),
            )
        }

        // send returns false when the slot is already closed, and nothing further is done with the
        // event.
        if (!slot.send(answer)) {
            // The slot was already closed when its callback arrived.
            reportOnce(
                "show_slot_send_after_close",
                mapOf("adUnitId" to adUnitId, "event" to answer.eventName),
            )
        }
    }

    /**
     * Returns false when no show is in flight or the show in flight is younger than
     * [STALE_SHOW_AFTER]. Otherwise the show is treated as stalled: the gate is reopened, the
     * stale show is reported and true is returned.
     */
    fun loadRefused(): Boolean {
        // For example, a show in flight for 90 seconds returns false, while one at two minutes or
        // more reopens the gate.
        val age = gate.showInFlightFor ?: return false
        if (age < STALE_SHOW_AFTER) return false

        // This is the same gate call that Hidden and Failed make in emit, so later loads can
        // proceed.
        gate.showEnded()
        GarsavanLogger.warn(
            TAG,
            "A show of $adUnitId has been in flight for ${age.inWholeSeconds}s with no end in sight; " +
                "reopening the gate",
        )
        reportOnce(
            "show_slot_stale_show",
            mapOf(
                "adUnitId" to adUnitId,
                "showInFlightMillis" to age.inWholeMilliseconds,
            ),
            message = "MET-14938 load refused by a show in flight for too long; gate reopened",
        )
        return true
    }

    private fun reportOnce(code: String, context: Map<String, Any>, message: String = "MET-13320 show-slot diagnostic") {
        // putIfAbsent is atomic, so concurrent callers with the same code send one report; codes
        // are never cleared.
        if (reportedCodes.putIfAbsent(code, true) != null) return
        remoteDebugLog().warn(
            code = code,
            message = message,
            context = context,
        )
    }

    private companion object {
        const val TAG = "ShowSlotHolder"

        /**
         * A show in flight at least this long is treated as stalled.
         */
        val STALE_SHOW_AFTER = 2.toDuration(DurationUnit.MINUTES)
    }
}
