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

    /** Completes on the main looper; a key listed in AppLovinStandIn.refusedSdkKeys never completes. */
    fun initialize(initConfig: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        if (initConfig.sdkKey in AppLovinStandIn.refusedSdkKeys) return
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

/** What the SDK is initialized with: the SDK key and the mediation provider. */
class AppLovinSdkInitializationConfiguration(val sdkKey: String, val mediationProvider: String = "max")

/** Settings applied before initialization; only the user identifier is used. */
class AppLovinSdkSettings {
    @Volatile
    var userIdentifier: String? = null
}

/** The outcome of initialization: the country the SDK resolved and per-unit back-to-back loading. */
class AppLovinSdkConfiguration(val countryCode: String) {
    fun isBackToBackEnabled(adUnitId: String): Boolean = adUnitId !in AppLovinStandIn.backToBackDisabledAdUnitIds
}
