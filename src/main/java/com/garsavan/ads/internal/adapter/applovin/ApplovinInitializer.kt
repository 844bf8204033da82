/*
 * Starts the AppLovin MAX SDK: sets the user id, initializes with the SDK key and the ad units the
 * configuration names, and keeps the country code the SDK resolved (a country reported later by a
 * load replaces it). The SDK configuration also answers whether an ad unit loads back to back.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.internal.util.GarsavanLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/** Both providers are called only when the SDK is initialized, never at construction. */
class ApplovinInitializer(
    private val sdkProvider: () -> AppLovinSdk,
    private val contextProvider: () -> Context,
) : MediationInitializer {
    private val _initializationState = MutableStateFlow(false)
    override val initializationState: StateFlow<Boolean> = _initializationState.asStateFlow()

    @Volatile
    override var countryCode: String? = null
        private set

    // Set once the SDK finished initializing; null before.
    @Volatile
    private var configuration: AppLovinSdkConfiguration? = null

    // Ad units handed over by the configuration before initialization; included in the init call.
    @Volatile
    private var adUnitIds: List<String> = emptyList()

    override suspend fun initializeSdk(key: String, userId: String): Result<Unit> {
        configuration?.let { return Result.success(Unit) }
        return try {
            val sdk = sdkProvider()
            sdk.settings.userIdentifier = userId
            val initConfig = AppLovinSdkInitializationConfiguration.builder(key, contextProvider())
                .setMediationProvider(MEDIATION_PROVIDER)
                .setAdUnitIds(adUnitIds)
                .build()
            val config = suspendCancellableCoroutine { continuation ->
                sdk.initialize(initConfig) { config -> continuation.resume(config) }
            }
            configuration = config
            // A country a load reported in the meantime is newer and stays.
            if (countryCode == null) countryCode = config.countryCode.takeIf { it.isNotBlank() }
            _initializationState.value = true
            GarsavanLogger.info(TAG, "AppLovin SDK initialized (country=${config.countryCode})")
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            GarsavanLogger.error(TAG, "AppLovin SDK initialization failed: ${e.message}")
            Result.failure(e)
        }
    }

    /** Remembers the units for an initialization still to come; once the SDK is up there is nothing to do. */
    override suspend fun initialize(adUnitIds: List<String>) {
        if (configuration == null) this.adUnitIds = adUnitIds.distinct()
    }

    override fun updateCountryCode(countryCode: String) {
        if (countryCode.isNotBlank()) this.countryCode = countryCode
    }

    /** True before the SDK is initialized, then what its configuration says for [adUnitId]. */
    fun isBackToBackEnabled(adUnitId: String): Boolean =
        configuration?.isBackToBackEnabled(adUnitId) ?: true

    private companion object {
        const val TAG = "ApplovinInitializer"
        const val MEDIATION_PROVIDER = "max"
    }
}
