// Stand-in for the AppLovin SDK entry point (com.applovin.sdk.AppLovinSdk), which no registry here
// serves: one instance per process whose initialize completes on the main looper with a
// configuration carrying the country code set on AppLovinStandIn.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor() {
    val settings = AppLovinSdkSettings()

    @Volatile
    var configuration: AppLovinSdkConfiguration? = null
        private set

    val isInitialized: Boolean get() = configuration != null

    /** Completes on the main looper with the stand-in's country code. */
    fun initialize(initConfig: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).postDelayed({
            val config = AppLovinSdkConfiguration(AppLovinStandIn.countryCode)
            configuration = config
            listener.onSdkInitialized(config)
        }, AppLovinStandIn.delayMillis)
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}

/** What the SDK is initialized with: the SDK key, the mediation provider and the ad units to prepare. */
class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String,
    val mediationProvider: String?,
    val adUnitIds: List<String>,
) {
    class Builder internal constructor(private val sdkKey: String) {
        private var mediationProvider: String? = null
        private var adUnitIds: List<String> = emptyList()
        fun setMediationProvider(provider: String) = apply { mediationProvider = provider }
        fun setAdUnitIds(ids: List<String>) = apply { adUnitIds = ids }
        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider, adUnitIds)
    }

    companion object {
        @JvmStatic
        fun builder(sdkKey: String, context: Context) = Builder(sdkKey)
    }
}

/** Settings applied before initialization; only the user identifier is used. */
class AppLovinSdkSettings {
    @Volatile
    var userIdentifier: String? = null
}

/** The outcome of initialization: the country the SDK resolved and per-unit back-to-back loading. */
class AppLovinSdkConfiguration(val countryCode: String) {
    fun isBackToBackEnabled(adUnitId: String): Boolean = adUnitId !in AppLovinStandIn.backToBackDisabledAdUnitIds
}
