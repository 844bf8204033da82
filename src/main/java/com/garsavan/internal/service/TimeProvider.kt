package com.garsavan.internal.service

/** The clock the SDK reads, as epoch milliseconds; injected so tests can move time. */
fun interface TimeProvider {
    fun currentTimeMillis(): Long
}

class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
