/*
 * Tests the remote debug log against a local HttpServer that records each POST under /v1/datasets/
 * with its path, Authorization header and JSON lines. The first test forces the log on with a
 * system property, checks that init then builds a RemoteDebugLogImpl, and builds loggers aimed at
 * this server to check batching, the flush delay, the ingest path, the bearer token and the fields
 * of each line. The second test calls AxiomDebugLogClient directly. It checks that an empty
 * dataset, an empty token or an empty line list sends nothing and returns false, and that a 500
 * answer returns false.
 */
package com.garsavan.internal.debug

import com.garsavan.ads.eventually
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.initialization.CustomDomain
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class RemoteDebugLogTest {
    /** One POST the test log server received. */
    private class Post(val path: String, val auth: String?, val lines: List<JsonObject>)

    /**
     * A copy-on-write list, because the server's handler thread appends while the test thread
     * reads.
     */
    private val posts = CopyOnWriteArrayList<Post>()
    /**
     * Port 0 takes a free port; the handler records only ingest paths and parses each body as a
     * JSON array of objects.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (ex.requestURI.path.startsWith("/v1/datasets/")) {
                posts += Post(ex.requestURI.path, ex.requestHeaders.getFirst("Authorization"),
                    Json.parseToJsonElement(body).jsonArray.map { it.jsonObject })
            }
            // Any path containing "refused" gets a 500, so a dataset named "refused" exercises the
            // failure result; the declared length 2 matches the "{}" body.
            val code = if (ex.requestURI.path.contains("refused")) 500 else 200
            ex.sendResponseHeaders(code, 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun forcedLogPostsTaggedLinesToTheLogServer() {
        // The property forces the remote log on, since this user is not sampled.
        ShadowSystemProperties.override("debug.garsavan.remote_log_force", "true")
        GarsavanSdk.init(RuntimeEnvironment.getApplication(),
            GarsavanInitConfig("key", "example-app", "core-user-1", mapOf(CustomDomain.PARAMETER to url)))
        // core-user-1 is not in the 1% sample (see CoreServicesInitTest): the property forced the log.
        assertTrue(DependencyContainer.remoteDebugLog is RemoteDebugLogImpl)

        // The same logger, sending to this server: a full batch goes at once (the delay is a minute).
        fun log(batchSize: Int, flushDelayMs: Long) = RemoteDebugLogImpl(
            DependencyContainer.sdkScope, AxiomDebugLogClient(url, "sdk-debug", "test-token"),
            DependencyContainer.eventRepository, "example-app", "core-user-1", "2.6.0",
            isHoldout = { true }, timeProvider = { 1234L }, batchSize = batchSize, flushDelayMs = flushDelayMs,
        )
        // With batchSize 2 and a one-minute delay, the second warn fills the batch, so the post
        // comes well before the delay.
        val batching = log(batchSize = 2, flushDelayMs = 60_000)
        batching.warn("first_code", "first", mapOf("n" to 1))
        batching.warn("second_code", "second")
        eventually("full batch posted") { posts.size == 1 }
        with(posts.single()) {
            assertEquals("/v1/datasets/sdk-debug/ingest", path)
            assertEquals("Bearer test-token", auth)
            assertEquals(listOf("first_code", "second_code"), lines.map { (it["code"] as JsonPrimitive).content })
            val line = lines.first()
            for ((key, value) in mapOf("appId" to "example-app", "userId" to "core-user-1", "sdkVersion" to "2.6.0",
                "isHoldout" to "true", "_time" to "1234", "message" to "first", "level" to "warn")) {
                // The key is passed as the assertion message to name the field that differs;
                // values are compared as primitive content, so the holdout flag and the time 1234
                // compare as "true" and "1234".
                assertEquals(key, value, (line[key] as JsonPrimitive).content)
            }
            // The context map goes as a nested object, and its number 1 compares as "1".
            assertEquals("1", (line["context"]!!.jsonObject["n"] as JsonPrimitive).content)
        }

        // A lone line waits for the flush delay, then goes alone.
        log(batchSize = 20, flushDelayMs = 100).warn("lone_code", "lone")
        eventually("delayed line posted") { posts.size == 2 }
        assertEquals(1, posts[1].lines.size)
    }

    @Test
    fun clientSendsNothingWithoutDatasetOrTokenAndReportsRefusals() = runBlocking {
        val line = listOf(JsonObject(mapOf("code" to JsonPrimitive("x"))))
        // None of these three calls reaches the server, which the empty posts list below confirms.
        assertFalse(AxiomDebugLogClient(url, "sdk-debug", "").send(line))
        assertFalse(AxiomDebugLogClient(url, "", "token").send(line))
        assertFalse(AxiomDebugLogClient(url, "sdk-debug", "token").send(emptyList()))
        assertTrue(posts.isEmpty())
        // The refused dataset is posted and recorded, but the 500 answer makes send return false.
        assertFalse(AxiomDebugLogClient(url, "refused", "token").send(line))
        // A trailing slash on the base URL still yields a single slash before "v1", as the
        // recorded path shows.
        assertTrue(AxiomDebugLogClient("$url/", "sdk-debug", "token").send(line))
        assertEquals(listOf("/v1/datasets/refused/ingest", "/v1/datasets/sdk-debug/ingest"), posts.map { it.path })
    }
}
