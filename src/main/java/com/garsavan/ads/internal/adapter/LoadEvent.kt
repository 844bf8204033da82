/*
 * What a fullscreen loader hands back for one load request.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError

internal sealed class LoadEvent {
    data class Success(val garsavanAd: GarsavanAd) : LoadEvent()
    data class NoFill(val garsavanAdError: GarsavanAdError) : LoadEvent()
    /** The load was dropped because an ad of the unit was showing. */
    data object Ignored : LoadEvent()
}
