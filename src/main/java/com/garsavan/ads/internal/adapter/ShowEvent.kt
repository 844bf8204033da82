/*
 * Models the six show-callback outcomes as a closed set, each carrying the ad it concerns, with
 * Failed also carrying the error. The holder routes each one to the current slot and reads
 * eventName as report context.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal

/**
 * A show-callback event as the native SDK emits it, delivered by the holder to the slot of the
 * show currently in flight.
 */
internal sealed class ShowEvent {
    /** Name of the event, used as context in the holder's diagnostic reports. */
    val eventName: String
        get() = when (this) {
            is Success -> "success"
            is Clicked -> "clicked"
            is Reward -> "reward"
            is Hidden -> "hidden"
            is Failed -> "failed"
            is Revenue -> "revenue"
        }

    data class Success(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Clicked(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Reward(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Hidden(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    /**
     * Hidden and Failed are the only variants the holder treats as ending a show, which releases
     * the gate.
     */
    data class Failed(val garsavanAd: GarsavanAdInternal, val error: GarsavanAdError) : ShowEvent()
    data class Revenue(val garsavanAd: GarsavanAdInternal) : ShowEvent()
}
