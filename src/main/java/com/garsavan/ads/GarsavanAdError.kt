package com.garsavan.ads

/**
 * A load or show failure reported to the app. [adUnitId] is set for holdout users and left null
 * for trial users, whose loads are not tied to the unit id they passed.
 */
data class GarsavanAdError(
    val message: String,
    val adUnitId: String? = null,
)
