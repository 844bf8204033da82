/*
 * Tests EventsApiClient against a LocalBackend. It checks that a batch falls through to the next
 * host when one is unreachable or answers 5xx, that a batch answered with 4xx is dropped, and that
 * unsent events stay in a LocalStorageImpl file for a later client on a new scope. Clients come
 * from the shared eventsClient helper. All but the refused case share the "t2-events" store, and
 * results are read through backend.events() and backend.eventBatches(). Each test starts the
 * backend and sets the process to foreground first, then cancels the scope and stops the backend
 * afterwards.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.stubs.backend.LocalBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 8: the event pipeline's host fallback and its queue in storage. */
@RunWith(RobolectricTestRunner::class)
class EventsApiClientTest {
    private val backend = LocalBackend()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the client's other work on
     * this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Each call builds a new storage object over the same "t2-events" name, so a second client
     * reads what an earlier one queued, as unsentEventsSurviveRestart needs.
     */
    private fun storage() = LocalStorageImpl(RuntimeEnvironment.getApplication(), "t2-events")
    private fun event(name: String) = buildJsonObject { put("name", name) }
    /**
     * Flattens every event the backend received, across all batches, into its "name" values in
     * arrival order; the cast fails the test if a name is not a primitive.
     */
    private fun names() = backend.events().map { (it["name"] as JsonPrimitive).content }

    @Before fun start() {
        backend.start()
        // In the foreground the client does not flush on its own, so only the test's explicit
        // flush() calls send anything.
        setForeground(true)
    }

    @After fun stop() {
        scope.cancel()
        backend.stop()
    }

    @Test
    fun batchGoesToNextHostWhenFirstFails() = runBlocking {
        // The dead URL comes first, so the connection fails there and the batch is sent to
        // backend.url as one batch holding both events.
        val client = eventsClient(scope, storage(), deadUrl(), backend.url)
        client.send(event("a"))
        client.send(event("b"))
        assertTrue(client.flush())
        assertEquals(1, backend.eventBatches().size)
        assertEquals(listOf("a", "b"), names())
    }

    @Test
    fun unsentEventsSurviveRestart() = runBlocking {
        val down = eventsClient(scope, storage(), deadUrl())
        down.send(event("kept-1"))
        down.send(event("kept-2"))
        // The only host is unreachable, so flush reports false and the two events stay in storage.
        assertFalse(down.flush())
        // Cancelling ends the first client's coroutines, as a process ending would; the scope
        // cancelled again in stop() is already cancelled.
        scope.cancel()

        // A new process: new storage object on the same file, hosts reachable again.
        val next = CoroutineScope(Dispatchers.IO + SupervisorJob())
        assertTrue(eventsClient(next, storage(), backend.url).flush())
        assertEquals(listOf("kept-1", "kept-2"), names())
        // Sent events leave the stored queue.
        assertTrue(eventsClient(next, storage(), backend.url).flush())
        assertEquals(2, names().size)
        next.cancel()
    }

    @Test
    fun hostRules() = runBlocking {
        // 5xx: next host, and the host that worked is tried first from then on.
        val failing = ScriptedServer { 503 to "" }
        // With batchSize 2, three events make two batches: [a, b] and then [c].
        val client = eventsClient(scope, storage(), failing.url, backend.url, batchSize = 2)
        client.send(event("a"))
        client.send(event("b"))
        client.send(event("c"))
        assertTrue(client.flush())
        assertEquals(listOf("a", "b", "c"), names())
        assertEquals(2, backend.eventBatches().size)
        // Only the first batch reached the 503 server, because [c] went straight to the host that
        // had just worked.
        assertEquals(1, failing.hits.get())

        // 4xx: the batch itself is refused, so it is dropped instead of blocking the queue.
        failing.reply = { 400 to "" }
        // A separate store keeps events queued earlier in "t2-events" out of this batch, and the
        // first host now answers 400.
        val refusing = eventsClient(scope, LocalStorageImpl(RuntimeEnvironment.getApplication(), "t2-refused"), failing.url, backend.url)
        refusing.send(event("bad"))
        // flush reports true although nothing was delivered, and "bad" never reaches the backend,
        // so the count stays at 3.
        assertTrue(refusing.flush())
        assertEquals(3, names().size)
        failing.stop()
    }
}
