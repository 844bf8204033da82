package com.garsavan.internal

import com.garsavan.GarsavanAnalytics
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The analytics side of the SDK. Creating it (once per init) records the SDK start as a session
 * start event, which also advances the session counts the other events carry.
 */
internal class AnalyticsImpl(
    scope: CoroutineScope,
    eventRepository: EventRepository,
) : GarsavanAnalytics {
    init {
        scope.launch { eventRepository.track("sdk_init", isSessionStart = true) }
    }
}
