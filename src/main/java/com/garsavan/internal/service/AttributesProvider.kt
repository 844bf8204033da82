package com.garsavan.internal.service

import com.garsavan.internal.backend.model.EnvironmentAttributes

/** The environment snapshot every event carries, and the session bookkeeping each event drives. */
interface AttributesProvider {
    suspend fun get(): EnvironmentAttributes

    suspend fun onTrackedEvent(isSessionStart: Boolean): SessionCounts
}
