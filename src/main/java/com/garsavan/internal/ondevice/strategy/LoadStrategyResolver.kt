/*
 * What ContinuousLoadingStrategy asks before each load: how a format loads right now, a counter
 * that moves whenever that answer may have changed, and where on-device fallbacks are reported.
 */
package com.garsavan.internal.ondevice.strategy

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.strategy.OnDeviceFormat
import com.garsavan.internal.ondevice.floor.FloorModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.garsavan.ads.internal.strategy.OnDevice as OnDeviceBlock

internal interface LoadStrategyResolver {
    val changes: StateFlow<Int>

    fun resolve(format: GarsavanAdFormatType): FormatStrategy

    /** An on-device ask with [model] fell back. */
    fun reportFallback(decision: FloorDecision.Fallback, model: FloorModel)

    /** Always the in-session strategy. */
    object InSessionOnly : LoadStrategyResolver {
        override val changes: StateFlow<Int> = MutableStateFlow(0)
        override fun resolve(format: GarsavanAdFormatType): FormatStrategy = FormatStrategy.InSession
        override fun reportFallback(decision: FloorDecision.Fallback, model: FloorModel) = Unit
    }
}

internal sealed interface FormatStrategy {
    /** High-CPM slots are floored by [model]; [config] is the strategy's onDevice block. */
    data class OnDevice(val format: OnDeviceFormat, val model: FloorModel, val config: OnDeviceBlock) : FormatStrategy

    /** The strategy's in-session slots (or the publisher's ad unit). */
    data object InSession : FormatStrategy

    /** The on-device model is still being readied. */
    data object Undecided : FormatStrategy

    /** No strategy block fits the ad units already created: only the fallback loads. */
    data object FallbackOnly : FormatStrategy
}
