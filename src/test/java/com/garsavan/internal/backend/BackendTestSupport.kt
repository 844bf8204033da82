// Shared by the issue 8 tests (backend, repository): SDK start on the local backend,
// a scriptable local HTTP server and an EventsApiClient built the way DependencyContainer builds it.
package com.garsavan.internal.backend

import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment

/** Inits the SDK as "example-app" on [backendUrl] (the custom domain) in MAX mode. */
fun initSdkMax(backendUrl: String, userId: String) {
    // A sampled user would post its remote debug log to the vendor's fixed host.
    assertFalse(UserSampler.isSampled(userId, 1.0))
    val config = GarsavanInitConfig("test-key", "example-app", userId, mapOf(CustomDomain.PARAMETER to backendUrl))
    GarsavanSdk.init(RuntimeEnvironment.getApplication(), config, GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX, "max-key"))
}

/** A base URL on which nothing listens. */
fun deadUrl(): String = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

/** A 127.0.0.1 server answering every request with [reply] (code to body); counts the requests. */
class ScriptedServer(var reply: () -> Pair<Int, String>) {
    val hits = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hits.incrementAndGet()
            exchange.requestBody.readBytes()
            val (code, body) = reply()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    fun stop() = server.stop(0)
}

/** Moves the process lifecycle (stand-in) to foreground or background. */
fun setForeground(foreground: Boolean) = ProcessLifecycleOwner.get()
    .moveTo(if (foreground) androidx.lifecycle.Lifecycle.State.STARTED else androidx.lifecycle.Lifecycle.State.CREATED)

internal fun eventsClient(scope: CoroutineScope, storage: LocalStorage, vararg hosts: String, batchSize: Int = 20) =
    EventsApiClient(
        scope = scope,
        apiKey = "test-key",
        hosts = IngestHostSelector.hostsFor(hosts.first(), *hosts.drop(1).toTypedArray()),
        timeProvider = SystemTimeProvider(),
        lifecycleObserver = ApplicationLifecycleObserver(scope, ProcessLifecycleOwner.get().lifecycle),
        storage = storage,
        connectivityMonitor = ConnectivityMonitor(RuntimeEnvironment.getApplication()),
        appId = "example-app",
        sdkVersion = "2.6.0",
        internalUserId = "events-user",
        remoteLog = { RemoteDebugLog.Noop },
        batchSize = batchSize,
        flushIntervalMs = 600_000L,
    )
