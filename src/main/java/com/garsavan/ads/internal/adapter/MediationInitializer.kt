/*
 * Starts the mediation SDK and reports its state and the country it detected.
 */
package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.flow.StateFlow

interface MediationInitializer {
    /** True once the mediation SDK finished initializing. */
    val initializationState: StateFlow<Boolean>

    /** Country code the mediation network reported, or null while unknown. */
    val countryCode: String?

    /** Initializes the mediation SDK with the app [key] for [userId]. */
    suspend fun initializeSdk(key: String, userId: String): Result<Unit>

    /** Hands the ad unit ids of the configuration to the mediator (for those that preinit units). */
    suspend fun initialize(adUnitIds: List<String>)

    /** Stores a country code reported by a load. */
    fun updateCountryCode(countryCode: String)
}
