package com.garsavan.ads

/**
 * A load or show failure reported to the app. [adUnitId] is set for holdout users and left null
 * for trial users, whose loads are not tied to the unit id they passed. [code] is the mediator's
 * error code when the failure came from the mediator (204 is MAX's no fill).
 */
data class GarsavanAdError(
    val message: String,
    val adUnitId: String? = null,
    val code: Int? = null,
)
