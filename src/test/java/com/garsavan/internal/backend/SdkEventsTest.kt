/*
 * Checks that events tracked after a MAX init reach the LocalBackend in batches of 20. In the
 * foreground the 25 tracked events plus the SDK's sdk_init fill one batch that is sent at once,
 * and the rest goes out only after the process moves to the background. The batches are then read
 * back through the backend's HTTP endpoint to check that each event arrives once, in order, with
 * the user id on the batch.
 */
package com.garsavan.internal.backend

import com.garsavan.ads.eventually
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.stubs.backend.LocalBackend
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 8: events the SDK logs arrive at the local backend in batches. */
@RunWith(RobolectricTestRunner::class)
class SdkEventsTest {
    /**
     * Lists the event names of one batch; the !! and the cast fail the test if the batch has no
     * "events" array or an event name is not a primitive.
     */
    private fun names(batch: JsonObject) = batch["events"]!!.jsonArray.map { (it.jsonObject["name"] as JsonPrimitive).content }

    @Test
    fun loggedEventsArriveInBatches() {
        val backend = LocalBackend()
        val url = backend.start()
        setForeground(true)
        initSdkMax(url, "t2-events-user")
        eventually("config") { DependencyContainer.configRepository.isInitialized }

        // 25 tracked events plus sdk_init make 26 queued events: 20 fill the first batch and 6
        // wait.
        runBlocking { repeat(25) { DependencyContainer.eventRepository.track("e$it") } }
        // A full batch goes at once (with the SDK's own sdk_init); the rest waits for the background.
        eventually("full batch") { backend.eventBatches().isNotEmpty() }
        // single() proves that only the full batch was sent while in the foreground.
        assertEquals(20, backend.eventBatches().single()["events"]!!.jsonArray.size)
        setForeground(false)
        eventually("rest on background") { backend.events().any { (it["name"] as JsonPrimitive).content == "e24" } }

        // Read back through the backend's HTTP API.
        val batches = Json.parseToJsonElement(URL("$url/v1/events?appId=example-app").readText())
            .jsonObject["batches"]!!.jsonArray.map { it.jsonObject }
        val all = batches.flatMap(::names)
        assertEquals(1, all.count { it == "sdk_init" })
        assertEquals((0 until 25).map { "e$it" }, all.filter { it.matches(Regex("e\\d+")) })
        // With 26 events there are two batches, [20] and [6], so every batch except the last has
        // exactly 20.
        assertEquals(listOf(20), batches.dropLast(1).map { names(it).size }.distinct())
        // internalUserId is a field of the batch object, not of each event.
        assertEquals(JsonPrimitive("t2-events-user"), batches.last()["internalUserId"])
        backend.stop()
    }
}
