package com.garsavan

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * What GarsavanSdk.init needs: the app's API key and id, the id the SDK knows this user by, and
 * optional parameters (for example a custom domain for the backend).
 */
data class GarsavanInitConfig(
    val apiKey: String,
    val appId: String,
    val internalUserId: String,
    val parameters: Map<String, String> = emptyMap(),
) {
    /** Derives [internalUserId] from the device's ANDROID_ID, or a random UUID when it can't be read. */
    constructor(context: Context, apiKey: String, appId: String, parameters: Map<String, String> = emptyMap()) :
        this(apiKey, appId, userIdFromAndroidId(context), parameters)

    // Keeps the API key out of logs.
    override fun toString(): String =
        "GarsavanInitConfig(appId=$appId, internalUserId=$internalUserId, parameters=$parameters)"

    companion object {
        /**
         * Set when ANDROID_ID could not be read and a random UUID became the user id; init reports
         * it once through the remote debug log and clears it.
         */
        @Volatile
        @JvmStatic
        var androidIdUnavailable: Boolean = false

        @SuppressLint("HardwareIds")
        private fun userIdFromAndroidId(context: Context): String {
            val androidId = try {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                null
            }
            if (androidId.isNullOrBlank()) {
                androidIdUnavailable = true
                return UUID.randomUUID().toString()
            }
            // A name-based UUID keeps the id stable per device without sending ANDROID_ID itself.
            return UUID.nameUUIDFromBytes(androidId.toByteArray()).toString()
        }
    }
}
