/*
 * Gives every caller in the process the same id; Kotlin's default lazy synchronizes the first
 * read.
 */
package com.garsavan.internal.service

/**
 * Process-scoped session id.
 *
 * Generated once on first read with [UniqueIdGenerator] and shared for the rest of the
 * process lifetime.
 */
object ProcessSessionId {
    val value: String by lazy { UniqueIdGenerator().invoke() }
}
