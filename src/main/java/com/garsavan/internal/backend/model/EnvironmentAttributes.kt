/*
 * Holds the environment facts as plain values and turns them into one flat JSON object through
 * toJson, with each key named after its field.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The app, OS, device, locale and session facts sent with every config request and event.
 * DeviceInfoProvider builds it positionally, so the order of the fields is part of its contract.
 */
data class EnvironmentAttributes(
    val appVersion: String,
    val sdkVersion: String,
    val unitySdkVersion: String?,
    val platform: String,
    val osVersion: String,
    val buildId: String,
    val deviceModel: String,
    val manufacturer: String,
    val deviceType: String,
    val deviceMemoryMb: Long,
    val locale: String,
    val timeZone: String,
    val country: String?,
    val gaid: String?,
    val appSetId: String?,
    val sessionCount: Long,
    val lastSessionLength: Long,
    val sdkSessionCount: Long,
    val sdkLastSessionLength: Long,
) {
    /**
     * A null field such as unitySdkVersion, country, gaid or appSetId is written as an explicit
     * JSON null instead of being left out, so every key is always present in the output.
     */
    internal fun toJson(): JsonObject = buildJsonObject {
        put("appVersion", appVersion)
        put("sdkVersion", sdkVersion)
        put("unitySdkVersion", unitySdkVersion)
        put("platform", platform)
        put("osVersion", osVersion)
        put("buildId", buildId)
        put("deviceModel", deviceModel)
        put("manufacturer", manufacturer)
        put("deviceType", deviceType)
        // Numeric fields go out as JSON numbers, not strings; a deviceMemoryMb of 4096 is written
        // as 4096.
        put("deviceMemoryMb", deviceMemoryMb)
        put("locale", locale)
        put("timeZone", timeZone)
        put("country", country)
        put("gaid", gaid)
        put("appSetId", appSetId)
        // Session counts and lengths are copied as they are given, with no unit conversion.
        put("sessionCount", sessionCount)
        put("lastSessionLength", lastSessionLength)
        put("sdkSessionCount", sdkSessionCount)
        put("sdkLastSessionLength", sdkLastSessionLength)
    }
}
