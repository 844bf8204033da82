package com.garsavan.ads

/** The mediation waterfall that served an ad, as its mediator reports it. */
data class GarsavanAdWaterfallInfo(
    val name: String?,
    val testName: String?,
    val latencyMillis: Long,
)
