/*
 * One ad unit of the strategy configuration with its floors and flags.
 */
package com.garsavan.ads.internal.model

/**
 * [overrideBidFloor] is the request-level floor sent with the load; [inCooldownGroup] units share
 * the format's load cooldown; [autoRetryEnabled] lets the mediator retry failed loads itself;
 * [enabled] is set on the units a format's slots actually use.
 */
data class AdUnit(
    val adUnitId: String,
    val isFallback: Boolean = false,
    val bidFloor: Double = 0.0,
    val overrideBidFloor: Double? = null,
    val inCooldownGroup: Boolean = false,
    val autoRetryEnabled: Boolean = true,
    val enabled: Boolean = true,
)
