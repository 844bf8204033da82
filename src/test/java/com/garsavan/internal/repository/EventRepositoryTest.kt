/*
 * Checks, against a running LocalBackend over HTTP, the fields of each event that EventRepository
 * builds: app and user ids, timestamp, holdout flag, properties and session counts. The test
 * tracks three events while it moves a shared fake clock and flips the holdout value. It then
 * flushes the events client and reads the stored events back in arrival order. The repository and
 * its SessionManager share the clock and the storage, so both see the same time and session
 * history. Last, it checks that track returns without throwing when the client's storage fails on
 * every call.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.eventsClient
import com.garsavan.internal.backend.setForeground
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.stubs.backend.LocalBackend
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 8: what every event EventRepository builds carries. */
@RunWith(RobolectricTestRunner::class)
class EventRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Start of the fake clock in milliseconds. The first event's timestamp is asserted equal to
     * it, and each later step is added on top of it.
     */
    private val now = AtomicLong(5_000_000L)
    private val time = TimeProvider { now.get() }
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The isHoldout lambda reads this field at each track call, so every event keeps the value in
     * force when it was tracked: null for the first event, true from the second on.
     */
    private var holdout: Boolean? = null

    /**
     * The repository sends through client and counts sessions with a SessionManager on storage.
     * The main test gives both the same storage, while the failure case at the end gives them
     * different ones.
     */
    private fun repository(client: EventsApiClient, storage: LocalStorage) = EventRepository(
        apiClient = client, appId = "example-app", timeProvider = time, internalUserId = "ev-user", sdkVersion = "2.6.0",
        attributesProvider = DeviceInfoProvider(app, SessionManager(storage, time), CachedGaidProvider(DefaultGaidProvider(app), scope)),
        uniqueIdGenerator = UniqueIdGenerator(), isHoldout = { holdout },
    )

    /**
     * Reads a numeric attribute of a sent event. A missing attributes object or key fails the test
     * with an exception.
     */
    private fun JsonObject.attr(key: String) = (this["attributes"]!!.jsonObject[key] as JsonPrimitive).content.toLong()

    @Test
    fun eventsCarryIdsGroupPropertiesAndLiveSessionCounts() = runBlocking {
        setForeground(true)
        val backend = LocalBackend()
        val storage = LocalStorageImpl(app, "t2-event-repo")
        val client = eventsClient(scope, storage, backend.start())
        val events = repository(client, storage)

        // The properties assertion below shows that the null-valued entry is dropped and the list
        // is sent as a JSON array.
        events.track("first", mapOf("n" to 1, "gone" to null, "list" to listOf("a")), isSessionStart = true)
        holdout = true
        // The clock moves on 120 s, yet the second event's sessionCount is still 1, so this gap
        // stays within the session timeout.
        now.addAndGet(120_000)
        // An ad format enum is sent as its name, "INTER".
        events.track("second", mapOf("format" to GarsavanAdFormatType.INTER))
        now.addAndGet(180_000)
        // isSessionStart starts a new app session whatever the gap. The ended session ran from
        // 5,000,000 ms to its last event at 5,120,000 ms, so lastSessionLength is 120 s, and the
        // later 180 s gap is not counted.
        events.track("third", isSessionStart = true)
        // Sends everything queued before the backend is read. Without it the backend may hold
        // fewer than three events, and the destructuring below fails.
        client.flush()

        val (first, second, third) = backend.events()
        // Each of the three events has its own eventId.
        assertEquals(3, backend.events().map { it["eventId"] }.toSet().size)
        assertEquals(JsonPrimitive("example-app"), first["appId"])
        assertEquals(JsonPrimitive("ev-user"), first["internalUserId"])
        assertEquals(JsonPrimitive(5_000_000L), first["timestamp"])
        // A null holdout value is sent as an explicit JSON null; an absent key would give Kotlin
        // null here instead.
        assertEquals(JsonNull, first["isHoldout"])
        assertEquals("""{"n":1,"list":["a"]}""", first["properties"].toString())
        assertEquals(JsonPrimitive(true), second["isHoldout"])
        assertEquals("""{"format":"INTER"}""", second["properties"].toString())
        // Counts are those after the event itself was recorded.
        assertEquals(listOf(1L, 1L, 2L), listOf(first, second, third).map { it.attr("sessionCount") })
        assertEquals(120L, third.attr("lastSessionLength"))

        // A failing pipeline never reaches the caller.
        val broken = object : LocalStorage {
            override suspend fun getString(key: String): String? = error("disk gone")
            override suspend fun putString(key: String, value: String) = error("disk gone")
        }
        repository(eventsClient(scope, broken, backend.url), LocalStorageImpl(app, "t2-other")).track("lost")
        // Stopping the server and cancelling the scope end the coroutines that objects built on
        // this scope launched.
        backend.stop()
        scope.cancel()
    }
}
