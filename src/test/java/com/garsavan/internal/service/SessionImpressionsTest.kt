/*
 * Checks that SessionImpressions counts impressions per ad format within the current SDK session
 * and keeps the time of the latest impression across sessions. A second SessionManager on the same
 * storage starts the next SDK session, whose counts begin at zero.
 */
package com.garsavan.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.storage.InMemoryLocalStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionImpressionsTest {
    @Test
    fun countsPerFormatBelongToTheCurrentSdkSession() = runBlocking {
        var now = 5_000L
        val clock = TimeProvider { now }
        val storage = InMemoryLocalStorage()
        val firstSession = SessionManager(storage, clock)
        val impressions = SessionImpressions(storage, firstSession, clock)
        impressions.countSessionImpression(GarsavanAdFormatType.INTER)
        impressions.countSessionImpression(GarsavanAdFormatType.INTER)
        now = 9_000L
        impressions.countSessionImpression(GarsavanAdFormatType.REWARD)
        // Session 1 has two INTER impressions and one REWARD impression. The last time is 9,000,
        // the clock value at the REWARD impression.
        assertEquals(SessionImpressions.Counts(2, 1, 9_000L), impressions.read(1))

        // The next SDK session starts from zero; the last impression time stays.
        val nextSession = SessionImpressions(storage, SessionManager(storage, clock), clock)
        // A new SessionManager on the same storage makes this SDK session 2.
        assertEquals(SessionImpressions.Counts(0, 0, 9_000L), nextSession.read(2))
        now = 12_000L
        nextSession.countSessionImpression(GarsavanAdFormatType.REWARD)
        assertEquals(SessionImpressions.Counts(0, 1, 12_000L), nextSession.read(2))
        // Session 1 had one rewarded impression, but once session 2 has counted, asking for
        // session 1 gives 0. Session 1's counts are no longer returned.
        assertEquals(0, nextSession.read(1).rewarded)
    }
}
