/*
 * The floors of a load as they were handed to the mediator.
 */
package com.garsavan.ads.internal.adapter

/** [floor] is the unit's bid floor; [overrideBidFloor] the request-level floor sent, or null. */
data class ForwardedRequest(val floor: Double, val overrideBidFloor: Double?)
