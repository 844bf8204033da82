/*
 * What a fullscreen loader hands back for one load request.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal

internal sealed class LoadEvent {
    /** [garsavanAd] is a snapshot, unaffected by later loads of the same instance. */
    data class Success(val garsavanAd: GarsavanAdInternal) : LoadEvent()
    data class NoFill(val garsavanAdError: GarsavanAdError) : LoadEvent()
    /** The load was dropped because an ad of the unit was showing. */
    data object Ignored : LoadEvent()
}
