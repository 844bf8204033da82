/*
 * Stands in for the SDK vendor's backend (config service, event ingest and model download), which
 * can't be had here. A small HTTP server (JDK com.sun.net.httpserver) answers from a JSON data file
 * (resources/backend/config.json by default) that holds each app's config, keeps every event batch
 * it receives so callers can read them back, and serves model files from resources/backend/.
 *
 * POST /v1/config          per-app config: requestId, holdout, mediationSettings, adUnitIds, strategy
 * POST /v1/events          stores one batch {appId, sdkVersion, internalUserId, sentAt, events[]}
 * GET  /v1/events[?appId=] the stored batches
 * GET  /v1/models/<file>   a model file from resources/backend/, also over HTTPS at [modelsUrl]
 * Config and event calls need a known app id (X-App-Id or body) and, when the app lists one, its
 * X-Api-Key. "{models}" in a strategy is replaced by [modelsUrl], since the SDK takes only https
 * model URLs and the port is picked at start.
 */
package com.garsavan.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class LocalBackend(dataJson: String = resourceText("config.json")) {
    private val apps: JsonObject = Json.parseToJsonElement(dataJson).jsonObject["apps"]?.jsonObject ?: JsonObject(emptyMap())
    private val batches = CopyOnWriteArrayList<JsonObject>()
    private val configRequests = CopyOnWriteArrayList<JsonObject>()
    private var server: HttpServer? = null
    private var modelServer: HttpsServer? = null

    /** Base URL of the running server, e.g. http://127.0.0.1:41234. */
    var url: String = ""
        private set

    /** HTTPS base URL serving /v1/models/ with a certificate made for this JVM, which [start] makes it trust. */
    var modelsUrl: String = ""
        private set

    /** Starts on [port] (0 picks a free one) and returns the base URL to use as the SDK's custom domain. */
    @Synchronized
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val created = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        created.createContext("/v1/config") { handle(it) { config(it) } }
        created.createContext("/v1/events") { handle(it) { if (it.requestMethod == "GET") listEvents(it) else ingest(it) } }
        created.createContext("/v1/models/") { handle(it) { model(it) } }
        created.start()
        server = created
        url = "http://127.0.0.1:${created.address.port}"
        val models = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        models.httpsConfigurator = HttpsConfigurator(tls)
        models.createContext("/v1/models/") { handle(it) { model(it) } }
        models.start()
        modelServer = models
        modelsUrl = "https://127.0.0.1:${models.address.port}"
        return url
    }

    /** Stops answering; stored batches stay readable. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        modelServer?.stop(0)
        server = null
        modelServer = null
    }

    /** Every event batch received so far, in arrival order. */
    fun eventBatches(): List<JsonObject> = batches.toList()

    /** The events of every batch, flattened. */
    fun events(): List<JsonObject> = batches.flatMap { batch -> batch["events"]?.jsonArray.orEmpty().map { it.jsonObject } }

    /** Every config request body received so far. */
    fun configRequests(): List<JsonObject> = configRequests.toList()

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private fun json(code: Int, element: JsonElement) = Reply(code, element.toString().toByteArray())
    private fun error(code: Int, message: String) = json(code, buildJsonObject { put("error", message) })

    private fun handle(exchange: HttpExchange, block: (HttpExchange) -> Reply) {
        val reply = try {
            block(exchange)
        } catch (e: Exception) {
            error(400, e.message ?: e.javaClass.simpleName)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun body(exchange: HttpExchange): JsonObject =
        Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject

    /** The app entry the request is for, or the error reply that refuses it. */
    private fun app(exchange: HttpExchange, body: JsonObject): Pair<JsonObject?, Reply?> {
        val appId = exchange.requestHeaders.getFirst("X-App-Id") ?: body.text("appId")
            ?: return null to error(400, "missing app id")
        val app = apps[appId] as? JsonObject ?: return null to error(404, "unknown app $appId")
        val key = app.text("apiKey")
        if (key != null && key != exchange.requestHeaders.getFirst("X-Api-Key")) return null to error(401, "bad api key")
        return app to null
    }

    private fun config(exchange: HttpExchange): Reply {
        if (exchange.requestMethod != "POST") return error(405, "POST only")
        val request = body(exchange)
        val (app, refused) = app(exchange, request)
        if (app == null) return refused!!
        configRequests.add(request)
        val userId = request.text("internalUserId").orEmpty()
        return json(200, buildJsonObject {
            put("requestId", request.text("requestId") ?: UUID.randomUUID().toString())
            put("holdout", isHoldout(app, userId))
            put("cacheTtlSeconds", (app["cacheTtlSeconds"] as? JsonPrimitive)?.intOrNull ?: 3600)
            put("mediationSettings", app["mediationSettings"] ?: JsonNull)
            put("adUnitIds", app["adUnitIds"] ?: JsonArray(emptyList()))
            put("strategy", app["strategy"]?.let { Json.parseToJsonElement(it.toString().replace("{models}", modelsUrl)) } ?: JsonNull)
        })
    }

    // Users listed under holdoutUsers are holdout; the rest by a stable hash against holdoutPercent.
    private fun isHoldout(app: JsonObject, userId: String): Boolean {
        val listed = app["holdoutUsers"]?.jsonArray.orEmpty().any { (it as? JsonPrimitive)?.contentOrNull == userId }
        val percent = (app["holdoutPercent"] as? JsonPrimitive)?.intOrNull ?: 0
        return listed || Math.floorMod(userId.hashCode(), 100) < percent
    }

    private fun ingest(exchange: HttpExchange): Reply {
        if (exchange.requestMethod != "POST") return error(405, "POST or GET only")
        val batch = body(exchange)
        val (app, refused) = app(exchange, batch)
        if (app == null) return refused!!
        val events = batch["events"] as? JsonArray ?: return error(400, "events missing")
        batches.add(batch)
        return json(200, buildJsonObject { put("accepted", events.size) })
    }

    private fun listEvents(exchange: HttpExchange): Reply {
        val appId = exchange.requestURI.query?.split('&')
            ?.firstOrNull { it.startsWith("appId=") }?.substringAfter('=')
        return json(200, buildJsonObject {
            put("batches", JsonArray(batches.filter { appId == null || it.text("appId") == appId }))
        })
    }

    private fun model(exchange: HttpExchange): Reply {
        val name = exchange.requestURI.path.substringAfter("/v1/models/")
        if (!name.matches(Regex("[A-Za-z0-9._-]+")) || name.startsWith(".")) return error(404, "no such model")
        val bytes = LocalBackend::class.java.getResourceAsStream("/backend/$name")?.use { it.readBytes() }
            ?: return error(404, "no such model")
        return Reply(200, bytes, "application/octet-stream")
    }

    private companion object {
        fun resourceText(name: String): String =
            LocalBackend::class.java.getResourceAsStream("/backend/$name")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("resource backend/$name missing")

        fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        /**
         * A self-signed certificate for 127.0.0.1, made once per JVM with the JDK's keytool (random
         * store password), that this JVM's HTTPS connections trust from then on besides the
         * system's authorities.
         */
        val tls: SSLContext by lazy {
            val file = File.createTempFile("local-backend", ".p12").apply { delete(); deleteOnExit() }
            val password = UUID.randomUUID().toString()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "local", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", password, "-keypass", password,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $output" }
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
            val own = trustManager(store)
            val system = trustManager(null)
            val trust = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = system.checkClientTrusted(chain, authType)
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = try {
                    own.checkServerTrusted(chain, authType)
                } catch (e: CertificateException) {
                    system.checkServerTrusted(chain, authType)
                }
                override fun getAcceptedIssuers() = system.acceptedIssuers + own.acceptedIssuers
            }
            val client = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
            HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        fun trustManager(store: KeyStore?): X509TrustManager =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
                .trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
