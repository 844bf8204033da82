package com.garsavan

/** The analytics side of the SDK, from GarsavanSdk.analytics; available in both init modes. */
interface GarsavanAnalytics
