package com.garsavan.ads.internal.adapter

import android.os.Looper
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.Calls
import com.garsavan.internal.debug.RemoteDebugLog
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TestTimeSource
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Show routing through ShowSlotHolder and its PendingLoad gate, and holdout loads parked in HeldHoldoutLoads. */
@RunWith(RobolectricTestRunner::class)
class ShowSlotAndHeldLoadsTest {
    private val ad = GarsavanAdInternal("unit-a", "INTER")
    private val reported = mutableListOf<String>()
    private val log = object : RemoteDebugLog {
        override fun warn(code: String, message: String, context: Map<String, Any?>) { reported += code }
    }
    private val clock = TestTimeSource()
    private val gate = PendingLoad(clock)
    private val holder = ShowSlotHolder("unit-a", { "" }, { log }, gate)

    private fun slot(loadId: String) = ShowSlot("req", loadId, null, false, ConsentSnapshot())
    private fun ShowSlot.received() = generateSequence { events.tryReceive().getOrNull() }.toList()

    @Test
    fun eventsGoToTheCurrentSlotOnly() {
        holder.emit { ShowEvent.Success(ad) }
        holder.emit { ShowEvent.Success(ad) }
        assertEquals(listOf("show_slot_no_slot_in_flight"), reported)

        val first = holder.install(slot("load-1")) {}
        holder.emit { ShowEvent.Success(ad) }
        val second = holder.install(slot("load-2")) {}
        holder.emit { ShowEvent.Clicked(ad) }
        assertEquals(listOf(ShowEvent.Success(ad)), first.received())
        assertTrue(first.events.isClosedForReceive)

        // A refused native show leaves the previous slot current and closes its own.
        val refused = slot("load-3")
        val thrown = runCatching { holder.install(refused) { error("no activity") } }.exceptionOrNull()
        assertEquals("no activity", thrown?.message)
        assertTrue(refused.events.isClosedForReceive)
        holder.emit { ShowEvent.Revenue(ad) }
        assertEquals(listOf(ShowEvent.Clicked(ad), ShowEvent.Revenue(ad)), second.received())
    }

    @Test
    fun aShowHoldsLoadsUntilItEndsOrGoesStale() = runBlocking {
        val waiting = async(start = CoroutineStart.UNDISPATCHED) { gate.await({}, {}) }
        holder.install(slot("load-1")) {}
        assertEquals(LoadOutcome.Ignored, gate.await({}, {}))
        // Hidden ends the show and releases the load that was already waiting.
        holder.emit { ShowEvent.Hidden(ad) }
        assertEquals(LoadOutcome.Ignored, waiting.await())
        assertEquals(listOf("show_slot_load_released_at_show_end"), reported)

        holder.install(slot("load-2")) {}
        clock += 1.minutes
        assertFalse(holder.loadRefused())
        clock += 1.minutes
        assertTrue(holder.loadRefused())
        assertNull(gate.showInFlightFor)
        assertEquals("show_slot_stale_show", reported.last())
    }

    @Test
    fun heldHoldoutLoadIsAnsweredOnceWhileInHoldout() {
        var holdout = true
        val held = HeldHoldoutLoads { holdout }
        val replaced = Calls()
        val inter = Calls()
        val reward = Calls()
        val cleared = Calls()
        val noFill = GarsavanAdError("No Fill", "unit-a")
        held.hold(INTER, "unit-a", replaced)
        held.hold(INTER, "unit-a", inter)
        held.hold(REWARD, "unit-a", reward)
        held.hold(REWARD, "unit-b", cleared)
        held.clear(REWARD, "unit-b")
        assertTrue(held.deliverFill(INTER, "unit-a", ad))
        assertFalse(held.deliverFill(INTER, "unit-a", ad))
        assertFalse(held.deliverFill(REWARD, "unit-b", ad))
        // Out of holdout the parked callback is dropped, not kept for later.
        holdout = false
        assertFalse(held.deliverFailure(REWARD, "unit-a", noFill))
        holdout = true
        assertFalse(held.deliverFailure(REWARD, "unit-a", noFill))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(emptyList(), listOf("loaded unit-a"), emptyList(), emptyList()),
            listOf(replaced, inter, reward, cleared).map { it.lines },
        )
    }
}
