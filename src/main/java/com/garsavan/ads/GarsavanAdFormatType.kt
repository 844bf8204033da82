package com.garsavan.ads

/** The ad formats the SDK serves; fullscreen formats load through loaders, view formats through [GarsavanAdView]. */
enum class GarsavanAdFormatType { INTER, REWARD, BANNER, MREC }
