package com.garsavan.ads.mediation

/** AppLovin MAX specific calls, reached through GarsavanAds.Max. */
interface GarsavanApplovinFunctions
