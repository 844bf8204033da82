// Stand-in for the Unity LevelPlay SDK entry point and its shared values (com.unity3d.mediation),
// which no registry here serves: init completes on the main looper, impression data goes to the
// registered listeners, and LevelPlayStandIn says which ad units to refuse (no fill).
package com.unity3d.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object LevelPlay {
    private val impressionListeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

    @JvmStatic
    fun init(context: Context, initRequest: LevelPlayInitRequest, listener: LevelPlayInitListener) {
        LevelPlayStandIn.main.postDelayed({
            if (initRequest.appKey in LevelPlayStandIn.refusedAppKeys) {
                listener.onInitFailed(LevelPlayInitError(508, "Init failed for app key ${initRequest.appKey}"))
            } else {
                listener.onInitSuccess(LevelPlayConfiguration(initRequest.userId))
            }
        }, LevelPlayStandIn.delayMillis)
    }

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        impressionListeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        impressionListeners.remove(listener)
    }

    internal fun reportImpression(info: LevelPlayAdInfo) {
        val data = LevelPlayImpressionData(info.adUnitId, info.adFormat, info.revenue, info.adNetwork, info.precision, info.creativeId, info.country, info.placementName)
        impressionListeners.forEach { it.onImpressionSuccess(data) }
    }
}

class LevelPlayInitRequest private constructor(val appKey: String, val userId: String?) {
    class Builder(private val appKey: String) {
        private var userId: String? = null
        fun withUserId(userId: String) = apply { this.userId = userId }
        fun build() = LevelPlayInitRequest(appKey, userId)
    }
}

interface LevelPlayInitListener {
    fun onInitSuccess(configuration: LevelPlayConfiguration)
    fun onInitFailed(error: LevelPlayInitError)
}

class LevelPlayConfiguration(val userId: String?)

class LevelPlayInitError(val errorCode: Int, val errorMessage: String)

/** One loaded or shown ad: its unit, format, revenue, network and the country it was served in. */
class LevelPlayAdInfo(
    val adUnitId: String,
    val adFormat: String,
    val revenue: Double?,
    val adNetwork: String?,
    val precision: String?,
    val creativeId: String?,
    val country: String?,
    val placementName: String? = null,
)

class LevelPlayAdError(val adUnitId: String?, val errorCode: Int, val errorMessage: String) {
    companion object {
        const val ERROR_CODE_NO_FILL = 509
        const val ERROR_CODE_NOT_READY = 510
    }
}

/** Ad sizes in dp; an adaptive banner's height follows its width (50 dp at 320 dp, at most 90). */
class LevelPlayAdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = LevelPlayAdSize(320, 50)
        @JvmField val MEDIUM_RECTANGLE = LevelPlayAdSize(300, 250)

        @JvmStatic
        fun createAdaptiveAdSize(context: Context, widthDp: Int): LevelPlayAdSize? =
            if (widthDp <= 0) null else LevelPlayAdSize(widthDp, (widthDp * 50 / 320.0).toInt().coerceIn(50, 90))
    }
}

/** Control point of the LevelPlay stand-in: refused ad units and app keys, the served country and timing. */
object LevelPlayStandIn {
    val refusedAdUnitIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val refusedAppKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var countryCode: String = "US"
    @Volatile var revenue: Double = 0.002
    @Volatile var networkName: String = "StandInNetwork"
    @Volatile var delayMillis: Long = 10L
    @Volatile var refreshMillis: Long = 30_000L

    /** How long a shown fullscreen ad stays on screen before it is closed. */
    @Volatile var showMillis: Long = 50L

    internal val main: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Loads one ad after the delay: an ad info, or a no-fill error for a refused unit. */
    internal fun load(adUnitId: String, adFormat: String, onLoaded: (LevelPlayAdInfo) -> Unit, onFailed: (LevelPlayAdError) -> Unit) {
        val startedAt = SystemClock.elapsedRealtime()
        main.postDelayed({
            if (adUnitId in refusedAdUnitIds) {
                onFailed(LevelPlayAdError(adUnitId, LevelPlayAdError.ERROR_CODE_NO_FILL, "No fill (${SystemClock.elapsedRealtime() - startedAt} ms)"))
            } else {
                onLoaded(LevelPlayAdInfo(adUnitId, adFormat, revenue, networkName, "BID", "creative-" + UUID.randomUUID().toString().take(8), countryCode))
            }
        }, delayMillis)
    }
}
