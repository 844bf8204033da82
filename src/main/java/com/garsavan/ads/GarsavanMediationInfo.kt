package com.garsavan.ads

/**
 * The mediation SDK the app uses and its key (the AppLovin SDK key or the LevelPlay app key).
 * Passing it to GarsavanSdk.init turns on ads; without it the SDK runs analytics only.
 */
data class GarsavanMediationInfo(
    val mediationType: GarsavanMediationType,
    val key: String,
) {
    /** [mediatorName] is the name events and view trackers report the mediator under. */
    enum class GarsavanMediationType(val mediatorName: String) {
        MAX("max"),
        LevelPlay("levelplay"),
    }

    // Keeps the key out of logs.
    override fun toString(): String = "GarsavanMediationInfo(mediationType=$mediationType)"
}
