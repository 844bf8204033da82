package com.garsavan.internal.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Network state from ConnectivityManager. The device is online while it has a default network
 * (Android's default network is one with internet access). When the state can't be read (no
 * service, no ACCESS_NETWORK_STATE permission), it counts as online, so nothing waits forever.
 */
class ConnectivityMonitor(context: Context) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /** Bumped by every default-network callback, to wake [awaitConnected]. */
    private val changes = MutableStateFlow(0L)

    init {
        try {
            manager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = changes.update { it + 1 }
                override fun onLost(network: Network) = changes.update { it + 1 }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = changes.update { it + 1 }
            })
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Network callback not registered; polling instead: ${e.message}")
        }
    }

    val isOnline: Boolean
        get() = try {
            manager == null || manager.activeNetwork != null
        } catch (e: SecurityException) {
            true
        }

    /** "wifi", "cellular", "ethernet", "other", "none" when offline, or "unknown" when unreadable. */
    val connectionType: String
        get() = try {
            val network = manager?.activeNetwork
            val caps = network?.let { manager?.getNetworkCapabilities(it) }
            when {
                manager != null && network == null -> "none"
                caps == null -> "unknown"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (e: SecurityException) {
            "unknown"
        }

    /** Returns once online: at once if already so, otherwise on a network change or recheck. */
    suspend fun awaitConnected() {
        while (true) {
            val seen = changes.value
            if (isOnline) return
            withTimeoutOrNull(RECHECK_MS) { changes.first { it != seen } }
        }
    }

    private companion object {
        const val TAG = "ConnectivityMonitor"
        const val RECHECK_MS = 5_000L
    }
}
