package com.garsavan

import org.junit.Assert.fail
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Shared helpers of the public-surface and core-service tests (issues 6 and 7). */
object CoreTestSupport {
    /** Runs main-thread work (moving the looper clock along, as stand-ins post with a delay) and waits up to [timeoutMs] for [condition]. */
    fun eventually(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
