package com.garsavan.internal.debug

/** Diagnostic lines the SDK sends to the vendor for the users picked by [UserSampler]. */
interface RemoteDebugLog {
    fun warn(code: String, message: String, context: Map<String, Any?> = emptyMap())

    /** Drops every line: the log of users that are not sampled. */
    object Noop : RemoteDebugLog {
        override fun warn(code: String, message: String, context: Map<String, Any?>) = Unit
    }
}
