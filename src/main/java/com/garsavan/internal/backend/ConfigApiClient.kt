package com.garsavan.internal.backend

import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** The backend refused the API key or app id (HTTP 401/403): the app may not use the ad stack. */
internal class ConfigRejectedException(message: String) : IOException(message)

/**
 * Fetches the app's mediation/ad configuration and load strategy from `<baseEndpoint>/v1/config`.
 * The request carries the device, session, consent and history facts the repository gathers.
 */
internal class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    private val baseEndpoint: String,
    private val logProvider: () -> RemoteDebugLog,
) {
    /** Throws IOException when the backend is unreachable or answers with an error or a non-object. */
    suspend fun fetchConfig(request: JsonObject): ConfigResponse {
        val response = Http.call(
            "${baseEndpoint.trimEnd('/')}/v1/config", "POST", Http.authHeaders(apiKey, appId),
            JsonObject(request + ("appId" to JsonPrimitive(appId))).toString(),
        )
        if (response.code == 401 || response.code == 403) {
            throw ConfigRejectedException("config refused for app $appId: HTTP ${response.code}")
        }
        if (!response.isSuccessful) {
            logProvider().warn(code = "config_http_error", message = "config request failed: HTTP ${response.code}")
            throw IOException("config request failed: HTTP ${response.code}")
        }
        return ConfigResponse.parse(response.text())
            ?: throw IOException("config response is not a JSON object").also {
                logProvider().warn(code = "config_malformed", message = it.message.orEmpty())
            }
    }
}

/** One config answer, with the raw body kept for the cache. */
internal class ConfigResponse(
    val body: String,
    val requestId: String,
    val isHoldout: Boolean,
    val mediationSettings: MediationSettings?,
    val adUnitIds: List<String>,
    val strategy: JsonElement?,
    val cacheTtlSeconds: Long,
) {
    companion object {
        const val DEFAULT_TTL_SECONDS = 3600L

        fun parse(body: String): ConfigResponse? = try {
            val root = Json.parseToJsonElement(body).jsonObject
            fun text(o: JsonObject?, key: String) = (o?.get(key) as? JsonPrimitive)?.contentOrNull
            ConfigResponse(
                body = body,
                requestId = text(root, "requestId").orEmpty(),
                isHoldout = (root["holdout"] as? JsonPrimitive)?.booleanOrNull ?: false,
                mediationSettings = (root["mediationSettings"] as? JsonObject)
                    ?.let { MediationSettings(text(it, "overrideBidFloorKey")) },
                adUnitIds = (root["adUnitIds"]?.takeIf { it != JsonNull }?.jsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }
                    .orEmpty(),
                strategy = root["strategy"]?.takeIf { it != JsonNull },
                cacheTtlSeconds = (root["cacheTtlSeconds"] as? JsonPrimitive)?.longOrNull ?: DEFAULT_TTL_SECONDS,
            )
        } catch (e: Exception) {
            null
        }
    }
}
