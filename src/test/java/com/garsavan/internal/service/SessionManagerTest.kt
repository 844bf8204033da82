/*
 * Drives SessionManager with a settable clock and an in-memory storage. An app session rolls over
 * when the gap since the last event exceeds SESSION_TIMEOUT_MS or when an event is flagged as a
 * session start. Each new manager on the same storage begins the next SDK session. Stored session
 * data that is not valid JSON is read as a fresh start instead of failing.
 */
package com.garsavan.internal.service

import com.garsavan.internal.service.SessionManager.Companion.SESSION_TIMEOUT_MS
import com.garsavan.internal.storage.InMemoryLocalStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    /**
     * JUnit makes a new test instance for each test method, so each test starts with this clock
     * value and an empty storage.
     */
    private var now = 1_000_000L
    private val clock = TimeProvider { now }
    private val storage = InMemoryLocalStorage()

    @Test
    fun appSessionRollsOverAfterTheInactivityGapOrAFlaggedStart() = runBlocking {
        val sessions = SessionManager(storage, clock)
        assertEquals(1L, sessions.onTrackedEvent(false).sessionCount)
        now += SESSION_TIMEOUT_MS // exactly the gap: still the same session
        assertEquals(1L, sessions.onTrackedEvent(false).sessionCount)

        // One millisecond over the timeout rolls the session over. The ended session ran from
        // 1,000,000 to 1,000,000 + SESSION_TIMEOUT_MS, so its length in seconds is
        // SESSION_TIMEOUT_MS / 1000.
        now += SESSION_TIMEOUT_MS + 1
        val second = sessions.onTrackedEvent(false)
        assertEquals(2L, second.sessionCount)
        assertEquals(SESSION_TIMEOUT_MS / 1000, second.lastSessionLength)

        now += 5_000
        // A flagged start rolls over after only 5 s. The ended session had a single event, so its
        // length is 0.
        val third = sessions.onTrackedEvent(isSessionStart = true)
        assertEquals(3L, third.sessionCount)
        assertEquals(0L, third.lastSessionLength)
    }

    @Test
    fun eachManagerOnTheSameStorageStartsTheNextSdkSession() = runBlocking {
        val first = SessionManager(storage, clock)
        first.onTrackedEvent(false)
        now += 42_000
        first.onTrackedEvent(false)

        now += 10_000
        // The first manager saw two events 42 s apart, which comes back as sdkLastSessionLength
        // 42. startedAt equals now, which is the same at construction and at the call below.
        val second = SessionManager(storage, clock)
        val session = second.currentSdkSession()
        assertEquals(SdkSession(sdkSessionCount = 2, sdkLastSessionLength = 42, startedAt = now), session)
        // The app session carries over when the gap is short.
        assertEquals(1L, second.onTrackedEvent(false).sessionCount)
    }

    @Test
    fun unreadableStoredSessionsStartOver() = runBlocking {
        // SessionManager reads its stored sessions from this key. Any value that is not JSON
        // serves for this test.
        storage.putString("garsavan_sessions", "not json")
        val counts = SessionManager(storage, clock).counts()
        assertEquals(SessionCounts(0, 0, 1, 0), counts)
    }
}
