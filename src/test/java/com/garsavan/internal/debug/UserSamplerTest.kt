/*
 * Checks UserSampler.isSampled over 10,000 user ids. A percent of 0 picks none and 100 picks all,
 * while 10 picks between 850 and 1150. Repeated calls give the same set, and every user picked at
 * 1 percent is also picked at 10.
 */
package com.garsavan.internal.debug

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UserSamplerTest {
    private val users = (1..10_000).map { "user-$it" }

    @Test
    fun samplingIsStablePerUserAndPicksAboutThePercent() {
        assertTrue(users.none { UserSampler.isSampled(it, 0.0) })
        assertTrue(users.all { UserSampler.isSampled(it, 100.0) })
        val tenPercent = users.filter { UserSampler.isSampled(it, 10.0) }
        // 10% of 10,000 is 1,000, and the bounds allow 150 either way; the message shows the
        // actual count.
        assertTrue("${tenPercent.size} of 10000", tenPercent.size in 850..1150)
        assertEquals(tenPercent, users.filter { UserSampler.isSampled(it, 10.0) })
        // A user sampled at a lower percent stays sampled at a higher one.
        assertTrue(users.filter { UserSampler.isSampled(it, 1.0) }.all { it in tenPercent })
    }
}
