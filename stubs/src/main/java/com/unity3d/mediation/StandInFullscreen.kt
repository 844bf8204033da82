// Stand-in internals of the LevelPlay full-screen ads (no registry serves the LevelPlay SDK): one
// loaded ad at a time; a show uses the ad up at once, then on the main looper runs displayed and
// impression (revenue) callbacks, and after LevelPlayStandIn.showMillis on screen the reward and
// closed ones.
package com.unity3d.mediation

import android.app.Activity

internal class StandInFullscreen(val adUnitId: String, private val adFormat: String) {
    @Volatile private var loaded: LevelPlayAdInfo? = null

    val isReady: Boolean get() = loaded != null

    fun load(onLoaded: (LevelPlayAdInfo) -> Unit, onFailed: (LevelPlayAdError) -> Unit) =
        LevelPlayStandIn.load(adUnitId, adFormat, { info -> loaded = info; onLoaded(info) }, onFailed)

    /** Runs [shown] with the displayed ad and [closed] once it leaves the screen, or [failed] when nothing is loaded. */
    fun show(activity: Activity, placementName: String?, failed: (LevelPlayAdError, LevelPlayAdInfo) -> Unit, closed: (LevelPlayAdInfo) -> Unit, shown: (LevelPlayAdInfo) -> Unit) {
        val info = loaded
        loaded = null
        LevelPlayStandIn.main.post {
            if (info == null) {
                failed(
                    LevelPlayAdError(adUnitId, LevelPlayAdError.ERROR_CODE_NOT_READY, "Ad not ready"),
                    LevelPlayAdInfo(adUnitId, adFormat, null, null, null, null, null, placementName),
                )
                return@post
            }
            val displayed = LevelPlayAdInfo(info.adUnitId, info.adFormat, info.revenue, info.adNetwork, info.precision, info.creativeId, info.country, placementName)
            shown(displayed)
            LevelPlayStandIn.main.postDelayed({ closed(displayed) }, LevelPlayStandIn.showMillis)
        }
    }
}
