/*
 * The device facts a floor request reads, taken at the moment of the request: memory, battery,
 * device and connection type, country (the mediator's, else the device's), how the config was
 * obtained and how long init took, and the app's install time.
 */
package com.garsavan.internal.ondevice.floor

import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.DeviceInfoProvider

internal data class FloorModelDeviceFacts(
    val memoryMb: Long,
    val batteryLevel: Float?,
    /** "phone", "tablet" or anything else for unknown. */
    val deviceType: String,
    /** "wifi", "cellular", "ethernet", "other" or anything else for unknown. */
    val connectionType: String,
    val country: String?,
    val initOutcome: InitOutcome?,
    val initLatencyMs: Long?,
    val firstInstallTime: Long?,
) {
    companion object {
        fun read(
            deviceInfo: DeviceInfoProvider,
            connectivity: ConnectivityMonitor,
            mediation: MediationInitializer,
            config: ConfigRepository,
            initLatencyMs: Long?,
        ) = FloorModelDeviceFacts(
            memoryMb = deviceInfo.deviceMemory,
            batteryLevel = deviceInfo.batteryLevel(),
            deviceType = deviceInfo.deviceType,
            connectionType = "${connectivity.connectionType}".lowercase(),
            country = DeviceInfoProvider.normalizeCountry(mediation.countryCode) ?: deviceInfo.getCountry(),
            initOutcome = config.initOutcome,
            initLatencyMs = initLatencyMs,
            firstInstallTime = deviceInfo.firstInstallTime,
        )
    }
}
