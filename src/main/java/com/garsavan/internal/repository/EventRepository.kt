package com.garsavan.internal.repository

import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.jsonOf
import com.garsavan.internal.service.AttributesProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds SDK events and hands them to [apiClient]. Every event carries a unique id, the time, the
 * user group, the app/user/SDK ids and a fresh snapshot of the environment attributes; tracking an
 * event also advances the session counts through [attributesProvider].
 */
internal class EventRepository(
    private val apiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val internalUserId: String,
    private val sdkVersion: String,
    private val attributesProvider: AttributesProvider,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val isHoldout: () -> Boolean?,
) {
    /** Tracks one event; failures are logged, never thrown to the caller. */
    suspend fun track(name: String, properties: Map<String, Any?> = emptyMap(), isSessionStart: Boolean = false) {
        try {
            apiClient.send(buildEvent(name, properties, isSessionStart))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to track event $name", e)
        }
    }

    private suspend fun buildEvent(name: String, properties: Map<String, Any?>, isSessionStart: Boolean): JsonObject {
        attributesProvider.onTrackedEvent(isSessionStart)
        val attributes = attributesProvider.get()
        return buildJsonObject {
            put("eventId", uniqueIdGenerator())
            put("name", name)
            put("timestamp", timeProvider.currentTimeMillis())
            put("appId", appId)
            put("internalUserId", internalUserId)
            put("sdkVersion", sdkVersion)
            put("isHoldout", isHoldout())
            put("attributes", attributes.toJson())
            put("properties", jsonOf(properties.filterValues { it != null }))
        }
    }

    private companion object {
        const val TAG = "EventRepository"
    }
}
