package com.garsavan.internal.util

import android.util.Log

/**
 * The SDK's logcat output, under one "Garsavan" tag with the caller's tag in the message.
 * [error] marks SDK faults (isInternalError) apart from errors caused by the app's own input.
 */
object GarsavanLogger {
    private const val LOG_TAG = "Garsavan"

    fun debug(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(LOG_TAG, "[$tag] $message", throwable)
    }

    fun info(tag: String, message: String, throwable: Throwable? = null) {
        Log.i(LOG_TAG, "[$tag] $message", throwable)
    }

    fun warn(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(LOG_TAG, "[$tag] $message", throwable)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null, isInternalError: Boolean = false) {
        Log.e(LOG_TAG, (if (isInternalError) "[$tag] internal error: " else "[$tag] ") + message, throwable)
    }
}
