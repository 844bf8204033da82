/*
 * Time budgets that bound an on-device floor decision; ContinuousLoadingStrategy derives its
 * decide timeout and its fallback answer timeout from them.
 */
package com.garsavan.ads.internal.adapter

/** Budget of the backend part of a floor decision. */
internal object AiDecideBudget {
    const val BACKEND_TIMEOUT_MS: Long = 27_000L
}

/** Budget of the tag selection that follows the backend answer. */
internal object Pacing {
    const val TAG_SELECTION_BUDGET_MS: Long = 2_000L
}
