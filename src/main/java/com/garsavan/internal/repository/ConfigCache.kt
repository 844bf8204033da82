package com.garsavan.internal.repository

import com.garsavan.internal.backend.ConfigResponse
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The last config answer the backend gave this user, kept in storage so the SDK can start from it
 * when the backend cannot be reached. An entry saved for another user id is ignored.
 */
internal class ConfigCache(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider,
    private val internalUserId: String,
) {
    class Entry(val response: ConfigResponse, val savedAt: Long)

    suspend fun save(response: ConfigResponse) {
        storage.putString(KEY, buildJsonObject {
            put("userId", internalUserId)
            put("savedAt", timeProvider.currentTimeMillis())
            put("body", response.body)
        }.toString())
    }

    suspend fun load(): Entry? = try {
        val stored = storage.getString(KEY)?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
        val body = (stored?.get("body") as? JsonPrimitive)?.contentOrNull
        val savedAt = (stored?.get("savedAt") as? JsonPrimitive)?.longOrNull
        val userId = (stored?.get("userId") as? JsonPrimitive)?.contentOrNull
        if (body == null || savedAt == null || userId != internalUserId) null
        else ConfigResponse.parse(body)?.let { Entry(it, savedAt) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** Forgets the entry, e.g. when the backend refuses the app's key. */
    suspend fun clear() {
        storage.putString(KEY, "")
    }

    private companion object {
        const val KEY = "garsavan_config_cache"
    }
}
