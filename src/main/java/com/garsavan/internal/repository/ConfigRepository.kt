package com.garsavan.internal.repository

import com.garsavan.ads.internal.strategy.Strategy
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import kotlinx.coroutines.flow.StateFlow

/** The remote ad configuration as the ad stack reads it. */
internal interface ConfigRepository {
    /** True once a config (fresh or cached) is in use. */
    val isInitialized: Boolean

    /** Whether this user is in the holdout group (ads run without the SDK's strategy); false until a config arrives. */
    val isHoldout: Boolean

    /** Same as [isHoldout], for callers that read it through a function reference or lambda. */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("readIsHoldout")
    fun isHoldout(): Boolean = isHoldout

    /** Id of the config request the current config answered; empty before any config. */
    val requestId: String

    /** Where the current config came from; null before any config. */
    val initOutcome: InitOutcome?

    /** The strategy in use now, or null. */
    val strategy: Strategy?

    /** Counts strategy changes, so loops can wait for the next one. */
    val strategyUpdates: StateFlow<Int>

    val mediationSettings: MediationSettings?

    /** Fetches the config once (falling back to the cache); later calls return the same outcome. */
    suspend fun initialize(): InitOutcome?

    /** The strategy after the first config attempt has finished. */
    suspend fun getStrategy(): Strategy?

    /** Fetches a new config when the current one is older than its time to live, or came from the cache. */
    suspend fun refreshCache()
}
