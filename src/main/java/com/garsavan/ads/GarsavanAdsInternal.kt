package com.garsavan.ads

import kotlinx.coroutines.Job

/** The SDK's side of [GarsavanAds]: starts the mediation SDK once ads are set up. */
internal interface GarsavanAdsInternal : GarsavanAds {
    fun init(configResult: Any?, userId: String): Job
}
