package com.garsavan.internal.debug

import java.security.MessageDigest

/** Picks a stable share of users: the same user id always gets the same answer. */
object UserSampler {
    /** True for about [percent]% of user ids (0 picks none, 100 all), by a hash of the id. */
    fun isSampled(userId: String, percent: Double): Boolean {
        if (percent <= 0.0) return false
        if (percent >= 100.0) return true
        val hash = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray(Charsets.UTF_8))
        val bucket = ((hash[0].toLong() and 0xff) shl 24 or ((hash[1].toLong() and 0xff) shl 16) or
            ((hash[2].toLong() and 0xff) shl 8) or (hash[3].toLong() and 0xff)) % BUCKETS
        return bucket < percent * BUCKETS / 100.0
    }

    private const val BUCKETS = 10_000L
}
