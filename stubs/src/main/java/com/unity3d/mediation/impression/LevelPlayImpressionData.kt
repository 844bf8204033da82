// Stand-in for LevelPlay impression-level revenue data (com.unity3d.mediation.impression), which no
// registry here serves: one record per shown ad, with the placement it was shown with, sent to
// every registered listener.
package com.unity3d.mediation.impression

class LevelPlayImpressionData(
    val mediationAdUnitId: String,
    val adFormat: String,
    val revenue: Double?,
    val adNetwork: String?,
    val precision: String?,
    val creativeId: String?,
    val country: String?,
    val placement: String?,
)

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
