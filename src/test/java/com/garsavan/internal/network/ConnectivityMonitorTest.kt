/*
 * Drives Robolectric's ConnectivityManager shadow and checks that one ConnectivityMonitor follows
 * it live. isOnline and connectionType change after each shadow update, without building a new
 * monitor. It covers the wifi, cellular and ethernet transports, a network with no transport, and
 * no active network at all.
 */
package com.garsavan.internal.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorTest {
    @Test
    fun onlineStateAndConnectionTypeFollowTheDefaultNetwork() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val monitor = ConnectivityMonitor(app)
        // Robolectric provides a default active network, whose capabilities the helper below
        // replaces.
        val network = manager.activeNetwork!!
        // Replaces the active network's capabilities with fresh ones that hold only the given
        // transport, or no transport for null.
        fun transport(type: Int?) = shadowOf(manager).setNetworkCapabilities(network,
            ShadowNetworkCapabilities.newInstance().also { caps -> type?.let { shadowOf(caps).addTransportType(it) } })

        transport(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(monitor.isOnline)
        assertEquals("wifi", monitor.connectionType)
        transport(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals("cellular", monitor.connectionType)
        transport(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertEquals("ethernet", monitor.connectionType)
        // Online with no known transport reads as "other".
        transport(null)
        assertEquals("other", monitor.connectionType)

        // With no active network info the monitor reports offline and "none".
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(monitor.isOnline)
        assertEquals("none", monitor.connectionType)
    }
}
