package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper

/** Android platform access kept in one place: the main-thread handler and system properties. */
object AndroidHandler {
    /** A handler on the main looper; app callbacks are posted through it. */
    fun createHandler(): Handler = Handler(Looper.getMainLooper())

    /**
     * Reads an Android system property (android.os.SystemProperties, hidden API, via reflection);
     * null when it can't be read, "" when unset.
     */
    fun getAndroidSystemProperty(name: String): String? = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as? String
    } catch (e: Exception) {
        GarsavanLogger.debug("AndroidHandler", "System property $name unreadable: ${e.message}")
        null
    }
}
