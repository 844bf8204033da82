// Shared by the issue 11 tests: starts the SDK in MAX mode as app "ondevice-app" on the local
// backend, and a tiny model file server whose answers a test can switch.
package com.garsavan.internal.ondevice

import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.eventually
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.stubs.backend.LocalBackend
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment

/**
 * Starts the local backend on its own config data, changed by [editData], and inits the SDK on it.
 * The fallback unit is refused by the AppLovin stand-in, so only a high-CPM unit can fill.
 */
fun startOnDeviceSdk(userId: String, editData: (String) -> String = { it }): LocalBackend {
    // A sampled user would send its remote debug log to the vendor's fixed host.
    assertFalse(UserSampler.isSampled(userId, 1.0))
    val data = LocalBackend::class.java.getResourceAsStream("/backend/config.json")!!.use { it.readBytes().decodeToString() }
    val backend = LocalBackend(editData(data))
    AppLovinStandIn.refusedAdUnitIds += "inter-fallback"
    val config = GarsavanInitConfig(
        apiKey = "test-key",
        appId = "ondevice-app",
        internalUserId = userId,
        parameters = mapOf(CustomDomain.PARAMETER to backend.start()),
    )
    GarsavanSdk.init(RuntimeEnvironment.getApplication(), config, GarsavanMediationInfo(GarsavanMediationType.MAX, "test-max-key"))
    return backend
}

/** The events named [name] the backend received. */
fun LocalBackend.eventsNamed(name: String) = events().filter { it["name"]?.jsonPrimitive?.content == name }

/** The properties of the first [name] event, once the SDK has sent one. */
fun LocalBackend.awaitEvent(name: String): JsonObject {
    eventually(name) {
        runBlocking { DependencyContainer.eventsApiClient.flush() }
        eventsNamed(name).isNotEmpty()
    }
    return eventsNamed(name).first()["properties"]!!.jsonObject
}

/** Serves "model <path>" for any path, or 404 while [down]; counts the requests. */
class ModelFiles : AutoCloseable {
    @Volatile var down = false
    @Volatile var requests = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests++
            val body = "model ${exchange.requestURI.path}".toByteArray()
            exchange.sendResponseHeaders(if (down) 404 else 200, if (down) -1 else body.size.toLong())
            exchange.responseBody.use { if (!down) it.write(body) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    override fun close() = server.stop(0)
}
