package com.garsavan.internal.backend.model

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit

/**
 * An ad unit of the load strategy together with the per-instance flags the mediator applies to
 * it: back-to-back loading and automatic retry.
 */
internal data class LoadStrategyAdUnit(
    val adFormatType: GarsavanAdFormatType,
    val adUnitId: String,
    val isFallback: Boolean,
    val bidFloor: Double,
    val backToBackEnabled: Boolean,
    val autoRetryEnabled: Boolean,
) {
    companion object {
        fun of(
            adFormatType: GarsavanAdFormatType,
            adUnit: AdUnit,
            backToBackEnabled: Boolean,
            autoRetryEnabled: Boolean,
        ) = LoadStrategyAdUnit(
            adFormatType = adFormatType,
            adUnitId = adUnit.adUnitId,
            isFallback = adUnit.isFallback,
            bidFloor = adUnit.bidFloor,
            backToBackEnabled = backToBackEnabled,
            autoRetryEnabled = autoRetryEnabled,
        )
    }
}
