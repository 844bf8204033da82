// Stand-in for com.applovin.sdk.AppLovinSdkUtils (no registry serves the SDK): dp/px conversion from
// the display density, and the Size value the ad formats report.
package com.applovin.sdk

import android.content.Context
import kotlin.math.roundToInt

object AppLovinSdkUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()

    data class Size(val width: Int, val height: Int)
}
