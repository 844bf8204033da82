package com.garsavan.internal.service

import android.content.Context
import com.garsavan.internal.util.GarsavanLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/** Reads the Google advertising id (GAID) through Play services' ads-identifier API. */
class DefaultGaidProvider(private val context: Context) {
    /**
     * Blocking; call off the main thread. Null when the user limits ad tracking, when the id is
     * the all-zero one, or when Play services can't answer.
     */
    fun getGaid(): String? = try {
        val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        info.id?.takeUnless { info.isLimitAdTrackingEnabled || it.isBlank() || it.all { c -> c == '0' || c == '-' } }
    } catch (e: Exception) {
        GarsavanLogger.warn(TAG, "Advertising id unavailable: ${e.message}")
        null
    }

    private companion object {
        const val TAG = "GaidProvider"
    }
}

/**
 * Reads the GAID once, in [scope], as soon as it is created, and answers every later call from that
 * one read; a caller that comes before the read finishes waits at most [WAIT_MS] for it.
 */
class CachedGaidProvider(base: DefaultGaidProvider, scope: CoroutineScope) {
    private val gaid = scope.async { base.getGaid() }

    suspend fun getCached(): String? = withTimeoutOrNull(WAIT_MS) { gaid.await() }

    private companion object {
        const val WAIT_MS = 2_000L
    }
}
