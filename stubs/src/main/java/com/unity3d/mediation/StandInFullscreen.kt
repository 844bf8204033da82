// Stand-in internals of the LevelPlay full-screen ads (no registry serves the LevelPlay SDK): one
// loaded ad at a time; a show runs displayed, impression (revenue), reward and closed callbacks on
// the main looper and uses the ad up.
package com.unity3d.mediation

import android.app.Activity

internal class StandInFullscreen(val adUnitId: String, private val adFormat: String) {
    @Volatile private var loaded: LevelPlayAdInfo? = null

    val isReady: Boolean get() = loaded != null

    fun load(onLoaded: (LevelPlayAdInfo) -> Unit, onFailed: (LevelPlayAdError) -> Unit) =
        LevelPlayStandIn.load(adUnitId, adFormat, { info -> loaded = info; onLoaded(info) }, onFailed)

    /** Runs [shown] with the displayed ad, or [failed] when nothing is loaded. */
    fun show(activity: Activity, placementName: String?, failed: (LevelPlayAdError, LevelPlayAdInfo) -> Unit, shown: (LevelPlayAdInfo) -> Unit) {
        LevelPlayStandIn.main.post {
            val info = loaded
            if (info == null) {
                failed(
                    LevelPlayAdError(adUnitId, LevelPlayAdError.ERROR_CODE_NOT_READY, "Ad not ready"),
                    LevelPlayAdInfo(adUnitId, adFormat, null, null, null, null, null, placementName),
                )
                return@post
            }
            loaded = null
            shown(LevelPlayAdInfo(info.adUnitId, info.adFormat, info.revenue, info.adNetwork, info.precision, info.creativeId, info.country, placementName))
        }
    }
}
