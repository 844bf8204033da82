/*
 * Holds an ad unit whose current fallback flag differs from the flag it was created with, and
 * turns both flags into role names for a debug map.
 */
package com.garsavan.ads.internal.strategy

import com.garsavan.ads.GarsavanAdFormatType

/**
 * An ad unit whose role (fallback or high-CPM) differs from the role it was created with.
 */
internal data class AdUnitConfigConflict(
    val adFormat: GarsavanAdFormatType,
    val adUnitId: String,
    val createdIsFallback: Boolean,
    val isFallback: Boolean,
) {

    fun debugContext(): Map<String, Any> = mapOf(
        "adUnitId" to adUnitId,
        "adFormat" to adFormat.name,
        "createdRole" to roleName(createdIsFallback),
        "role" to roleName(isFallback),
    )

    /**
     * False maps to highCpm, so only two role names can appear.
     */
    private fun roleName(isFallback: Boolean): String = if (isFallback) "fallback" else "highCpm"
}
