/*
 * One show in flight: the ids, floor, role, consent and history record the show is attributed to,
 * and an unbounded channel carrying its events to the reader. Closing the slot ends the stream;
 * events sent after that are refused.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.internal.ConsentSnapshot
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

class ShowSlot(
    val requestId: String,
    val adLoadId: String,
    val overrideBidFloor: Double?,
    val isFallback: Boolean,
    val consentSnapshot: ConsentSnapshot,
    val historyRecordId: String? = null,
) {
    private val channel = Channel<ShowEvent>(Channel.UNLIMITED)

    /** The show's events in the order the mediator sent them; closed when the slot closes. */
    internal val events: ReceiveChannel<ShowEvent> get() = channel

    /** Queues [event]; false when the slot is already closed. */
    internal fun send(event: ShowEvent): Boolean = channel.trySend(event).isSuccess

    /** Ends the stream; events already queued can still be read. */
    fun close() {
        channel.close()
    }
}
