/*
 * Starts the LevelPlay SDK with the app key and user id. LevelPlay reports the country per load, so
 * the country code is the latest one a load reported, and the device country until then. A failed
 * initialization is returned as a failure and sent to the remote debug log.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/** [country] is the device country ("" when unknown), read each time no load has reported one. */
class LevelPlayInitializer(
    private val context: Context,
    private val country: () -> String,
    private val remoteLog: () -> RemoteDebugLog,
) : MediationInitializer {
    private val _initializationState = MutableStateFlow(false)
    override val initializationState: StateFlow<Boolean> = _initializationState.asStateFlow()

    @Volatile
    private var reportedCountryCode: String? = null

    override val countryCode: String?
        get() = reportedCountryCode ?: country().takeIf { it.isNotBlank() }

    override suspend fun initializeSdk(key: String, userId: String): Result<Unit> {
        if (_initializationState.value) return Result.success(Unit)
        val request = LevelPlayInitRequest.Builder(key).withUserId(userId).build()
        val error = suspendCancellableCoroutine { continuation ->
            LevelPlay.init(context, request, object : LevelPlayInitListener {
                override fun onInitSuccess(configuration: LevelPlayConfiguration) = continuation.resume(null)
                override fun onInitFailed(error: LevelPlayInitError) = continuation.resume(error)
            })
        }
        if (error == null) {
            _initializationState.value = true
            GarsavanLogger.info(TAG, "LevelPlay SDK initialized")
            return Result.success(Unit)
        }
        val message = "LevelPlay initialization failed: ${error.errorMessage} (code ${error.errorCode})"
        GarsavanLogger.error(TAG, message)
        remoteLog().warn(
            code = "LEVELPLAY_INIT_FAILED",
            message = message,
            context = mapOf("errorCode" to error.errorCode),
        )
        return Result.failure(IllegalStateException(message))
    }

    /** LevelPlay loads any ad unit without preparing it at init, so the ids are not needed. */
    override suspend fun initialize(adUnitIds: List<String>) = Unit

    override fun updateCountryCode(countryCode: String) {
        if (countryCode.isNotBlank()) reportedCountryCode = countryCode
    }

    private companion object {
        const val TAG = "LevelPlayInitializer"
    }
}
