/*
 * Collects app, OS, hardware, locale and session facts into one EnvironmentAttributes snapshot
 * that callers read through get. The snapshot is built once and held under a mutex. onTrackedEvent
 * first updates the session manager and then clears the snapshot, so the next build carries the
 * new counts. Model, device type and memory are resolved lazily once per instance, while OS
 * release, locale, time zone, country and the cachedGaidProvider value are read again on every
 * rebuild. Each resolved value is wrapped so a thrown failure is logged and replaced by a default
 * instead of propagating.
 */
package com.garsavan.internal.service

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Build
import android.telephony.TelephonyManager
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Supplies device environment attributes for the Garsavan backend, assembled on demand.
 *
 * The assembled [EnvironmentAttributes] snapshot is cached behind a mutex and dropped
 * whenever a tracked event updates the session counts, so the next [get] rebuilds it.
 *
 * Resolution failures fall back per-field inline: `"unknown"` for strings, `null` for
 * optional values and default [SessionCounts] for the session counters.
 */
class DeviceInfoProvider(
    private val appContext: Context,
    private val sessionManager: SessionManager,
    private val cachedGaidProvider: CachedGaidProvider,
    private val unitySdkVersion: String? = null,
) : AttributesProvider {
    /**
     * Read and written only inside mutex.withLock in get and invalidate. A null value means the
     * next get rebuilds the snapshot.
     */
    private var cachedAttributes: EnvironmentAttributes? = null
    private val mutex = Mutex()

    internal val deviceModel: String by lazy {
        runOrDefault(UNKNOWN) {
            Build.MODEL ?: UNKNOWN
        }
    }
    internal val deviceType: String by lazy { resolveDeviceType() }
    internal val deviceMemory: Long by lazy { getTotalMemory() }

    /**
     * Epoch-millis of when the app's package was first installed, or null if it cannot
     * be read. Lazy: the package manager is queried once on first use and the result is
     * reused. A failed or missing read returns null (never thrown).
     */
    internal val firstInstallTime: Long? by lazy {
        // takeIf turns a zero or negative install time into null, the same result a thrown failure
        // gives.
        try {
            appContext.packageManager
                .getPackageInfo(appContext.packageName, 0)
                .firstInstallTime
                .takeIf { it > 0L }
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to read the first install time", e)
            null
        }
    }

    /** Flat attributes snapshot; built on first call and cached until invalidated. */
    override suspend fun get(): EnvironmentAttributes =
        mutex.withLock {
            // The build runs while the lock is held, so concurrent first callers wait and share
            // one snapshot. An invalidate that arrives mid-build waits until the build is stored,
            // then clears it.
            cachedAttributes ?: buildAttributes().also { cachedAttributes = it }
        }

    private suspend fun buildAttributes(): EnvironmentAttributes {
        // If reading the counts throws, the fixed SessionCounts(1, 0, 1, 0) is used so a snapshot
        // is still produced.
        val counts = runOrDefault(SessionCounts(1L, 0L, 1L, 0L)) { sessionManager.counts() }
        // Arguments are positional, so their order must match the EnvironmentAttributes
        // constructor. The version literal and the fixed null are sent on every build.
        return EnvironmentAttributes(
            getAppVersion(),
            "2.6.0",
            unitySdkVersion,
            ANDROID,
            runOrDefault(UNKNOWN) { Build.VERSION.RELEASE ?: UNKNOWN },
            runOrDefault(UNKNOWN) { Build.ID ?: UNKNOWN },
            deviceModel,
            runOrDefault(UNKNOWN) { Build.MANUFACTURER ?: UNKNOWN },
            deviceType,
            deviceMemory,
            runOrDefault(UNKNOWN) { Locale.getDefault().toLanguageTag() },
            runOrDefault(UNKNOWN) { TimeZone.getDefault().id },
            getCountry(),
            runOrDefault<String?>(null) { cachedGaidProvider.getCached()?.lowercase() },
            null,
            counts.sessionCount,
            counts.lastSessionLength,
            counts.sdkSessionCount,
            counts.sdkLastSessionLength,
        )
    }

    /** Current battery level as a fraction in 0..1, or null if it cannot be read. */
    internal fun batteryLevel(): Float? =
        try {
            (appContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
                ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                ?.let { normalizeBatteryLevel(it) }
        } catch (e: Exception) {
            // A missing service or property yields null through the safe calls without reaching
            // this catch. Only thrown failures are logged here.
            GarsavanLogger.error(TAG, "Failed to read the battery level", e)
            null
        }

    /**
     * Catches Exception rather than Throwable, so Errors still propagate. Because it is inline,
     * the block runs in the caller's context and may call suspend functions when the caller is
     * suspending.
     */
    private inline fun <T> runOrDefault(
        default: T,
        block: () -> T,
    ): T =
        try {
            block()
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to resolve attribute, using default: $default", e)
            default
        }

    private fun getAppVersion(): String =
        try {
            appContext.packageManager
                .getPackageInfo(appContext.packageName, 0)
                .versionName ?: UNKNOWN
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to get app version", e)
            UNKNOWN
        }

    private fun getTotalMemory(): Long =
        try {
            val manager =
                appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(memInfo)
            // totalMem is in bytes and integer division truncates, so 3,758,096,384 bytes gives
            // 3584 MB.
            memInfo.totalMem / BYTES_PER_MB
        } catch (e: Exception) {
            // Zero stands in for unreadable memory, and being lazy, the value is never retried for
            // this instance.
            GarsavanLogger.error(TAG, "Failed to get total memory", e)
            0L
        }

    private fun resolveDeviceType(): String =
        try {
            // Large and extra-large screen layouts count as tablets, everything else as phones.
            val size =
                appContext.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            // The masked value compares in size order (small, normal, large, xlarge). An undefined
            // size of 0 falls below large and counts as a phone.
            if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) TABLET else PHONE
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to resolve device type", e)
            PHONE
        }

    internal fun getCountry(): String? =
        try {
            // SIM region when available, otherwise device locale region.
            val countryCode =
                (appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                    ?.simCountryIso
                    ?.takeUnless { it.isBlank() }
                    ?: Locale.getDefault().country
            // A locale with no region gives an empty string, which normalizeCountry turns into
            // null. A SIM value of "US" becomes "us".
            normalizeCountry(countryCode)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to get country", e)
            null
        }

    /**
     * Delegates to [SessionManager.onTrackedEvent], then invalidates the cached
     * attributes so the next [get] assembles a fresh snapshot with the live session
     * counts. Returns the updated counts for direct callers.
     */
    override suspend fun onTrackedEvent(isSessionStart: Boolean): SessionCounts {
        // Counts are updated before invalidation, so any get that starts after this call returns
        // rebuilds with the new values.
        val counts = sessionManager.onTrackedEvent(isSessionStart)
        invalidate()
        return counts
    }

    /** Drops the cached snapshot so the next [get] re-assembles from live sources. */
    private suspend fun invalidate() =
        mutex.withLock {
            cachedAttributes = null
        }

    /**
     * PHONE and TABLET are the only values deviceType can hold. Batteries map like 57 to 0.57f,
     * and 101 to null.
     */
    companion object {
        private const val TAG = "GarsavanDeviceInfoProvider"
        private const val BYTES_PER_MB = 1024L * 1024L
        private const val ANDROID = "android"
        private const val UNKNOWN = "unknown"

        const val PHONE = "phone"
        const val TABLET = "tablet"

        /** Maps a 0..100 percentage to a 0..1 fraction; out-of-range values give null. */
        @Suppress("MagicNumber")
        internal fun normalizeBatteryLevel(raw: Int): Float? = if (raw in 0..100) raw / 100f else null

        /** Returns the lowercased code if it is exactly two ASCII letters, otherwise null. */
        internal fun normalizeCountry(raw: String?): String? =
            raw
                ?.takeIf { code -> code.length == 2 && code.all { it in 'a'..'z' || it in 'A'..'Z' } }
                ?.lowercase()
    }
}
