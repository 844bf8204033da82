package com.garsavan.ads.internal.history

import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.service.SdkSession
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Records are kept per user in the storage, survive a new history instance, and are capped. */
class AdRequestHistoryTest {
    private val storage = InMemoryLocalStorage()
    private val warnings = mutableListOf<String>()
    private val log = object : RemoteDebugLog {
        override fun warn(code: String, message: String, context: Map<String, Any?>) { warnings += code }
    }

    private fun history(user: String, store: LocalStorage = storage) = AdRequestHistory(
        store, CoroutineScope(Dispatchers.Unconfined), { 1_000L }, user, { log }, { SdkSession(3, 0, 0) },
    )

    private fun AdRequestHistory.open(unit: String) =
        start(AdRequestFormat.INTER, unit, "req", "load-$unit", 1.0, 2.0, true, true, isFallback = false, slot = 1)

    @Test
    fun recordsPersistPerUser() = runBlocking {
        val a = history("user-a")
        val filled = a.open("unit-1")
        a.recordFilled(filled, cpm = 0.5, networkName = "net", adLatencyMillis = 40, mediatorLatencyMillis = 30)
        a.recordUnfilled(a.open("unit-2"), adLatencyMillis = null, mediatorLatencyMillis = null)
        a.saveImpressionRecord(filled.id, shownAt = 5_000L)
        a.saveImpressionRecord("unknown-id", shownAt = 6_000L)

        val reread = history("user-a").currentUserRecords()
        assertEquals(listOf("unit-1", "unit-2"), reread.map { it.adUnitId })
        val first = reread[0]
        assertEquals(listOf(true, 0.5, "net", 40L, 30L, 5_000L, 3L, 2.0), listOf(first.filled, first.cpm, first.network, first.latency, first.mediatorLatency, first.impTimestamp, first.sdkSessionCount, first.overrideBidFloor))
        assertEquals(listOf(false, null, 0L, null), listOf(reread[1].filled, reread[1].network, reread[1].latency, reread[1].impTimestamp))

        val b = history("user-b")
        assertTrue(b.currentUserRecords().isEmpty())
        b.recordUnfilled(b.open("unit-3"), null, null)
        assertEquals(2, history("user-a").currentUserRecords().size)
    }

    @Test
    fun damagedListStartsOverAndTheNewestTwoHundredAreKept() = runBlocking {
        storage.putString("ad_request_history_user-c", "not json")
        val c = history("user-c")
        assertTrue(c.currentUserRecords().isEmpty())
        assertEquals(listOf("ad_request_history_unreadable"), warnings)
        repeat(201) { c.recordUnfilled(c.open("unit-$it"), null, null) }
        val kept = history("user-c").currentUserRecords()
        assertEquals(200, kept.size)
        assertEquals("unit-1" to "unit-200", kept.first().adUnitId to kept.last().adUnitId)
    }
}
