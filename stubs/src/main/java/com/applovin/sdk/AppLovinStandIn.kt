// Control point of the AppLovin MAX stand-in (no real SDK here): tests and the demo tell it which
// ad units to refuse (they report no fill), the country the SDK resolves, whether a show reports
// a click, how long a fullscreen ad stays on screen, how long a loaded one stays valid, and the
// delay before callbacks run on the main looper.
package com.applovin.sdk

import java.util.concurrent.ConcurrentHashMap

object AppLovinStandIn {
    /** Loads of these ad unit ids fail with a no-fill error. */
    val refusedAdUnitIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Ad units for which the configuration reports back-to-back loading off. */
    val backToBackDisabledAdUnitIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile var countryCode: String = "US"
    @Volatile var revenue: Double = 0.002
    @Volatile var networkName: String = "StandInNetwork"
    @Volatile var delayMillis: Long = 10L

    /** When set, every fullscreen show is clicked: onAdClicked follows onAdDisplayed. */
    @Volatile var clickOnShow: Boolean = false

    /** How long a shown fullscreen ad stays on screen before it is hidden. */
    @Volatile var showMillis: Long = 50L

    /** How long a loaded, unshown fullscreen ad stays valid before it is reloaded; 0 (the default) never expires. */
    @Volatile var expiryMillis: Long = 0L

    /** How often a banner or MREC view with auto-refresh on loads again. */
    @Volatile var refreshMillis: Long = 30_000L
}
