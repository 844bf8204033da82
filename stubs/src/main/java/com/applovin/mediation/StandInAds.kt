// Stand-in internals shared by the MAX ad objects (no registry serves the AppLovin SDK): the
// concrete ad/error/reward values and the load that fills, or reports no fill for a refused ad
// unit, on the main looper after AppLovinStandIn.delayMillis.
package com.applovin.mediation

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.applovin.sdk.AppLovinStandIn
import java.util.UUID

internal data class StandInMaxAd(
    override val adUnitId: String,
    override val format: MaxAdFormat,
    override val revenue: Double,
    override val networkName: String,
    override val requestLatencyMillis: Long,
    override val placement: String? = null,
    override val creativeId: String? = "creative-" + UUID.randomUUID().toString().take(8),
    override val revenuePrecision: String = "exact",
    override val networkPlacement: String = "$networkName-$adUnitId",
    override val dspName: String? = null,
    override val waterfall: MaxAdWaterfallInfo? = StandInWaterfall("Default Waterfall", "Control", requestLatencyMillis),
) : MaxAd

internal data class StandInWaterfall(
    override val name: String,
    override val testName: String,
    override val latencyMillis: Long,
) : MaxAdWaterfallInfo

internal data class StandInMaxError(
    override val code: Int,
    override val message: String,
    override val requestLatencyMillis: Long = 0,
) : MaxError

internal object StandInMaxReward : MaxReward

/** Runs one load: after the stand-in delay, fills with a new ad or fails with no fill (code 204). */
internal object StandInLoader {
    const val NO_FILL = 204
    const val AD_NOT_READY = -24

    val main: Handler by lazy { Handler(Looper.getMainLooper()) }

    fun load(adUnitId: String, format: MaxAdFormat, onLoaded: (MaxAd) -> Unit, onFailed: (MaxError) -> Unit) {
        val startedAt = SystemClock.elapsedRealtime()
        main.postDelayed({
            val latency = SystemClock.elapsedRealtime() - startedAt
            if (adUnitId in AppLovinStandIn.refusedAdUnitIds) {
                onFailed(StandInMaxError(NO_FILL, "No Fill", latency))
            } else {
                onLoaded(StandInMaxAd(adUnitId, format, AppLovinStandIn.revenue, AppLovinStandIn.networkName, latency))
            }
        }, AppLovinStandIn.delayMillis)
    }
}
