/*
 * GarsavanAds.Max: the AppLovin-specific entry point. It holds what AppLovin calls need (the
 * application context, the SDK provider, the mediation in use, the current Activity and the review
 * reporter); the interface declares no calls yet.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions

class ApplovinFunctions(
    private val context: Context,
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val mediationInfo: GarsavanMediationInfo,
    private val currentActivity: () -> Activity?,
    private val reporter: AppLovinAdReviewReporter?,
) : GarsavanApplovinFunctions
