package com.garsavan.ads

/** Per-load options passed to the load calls of [GarsavanAds]; no option is read yet. */
class GarsavanAdConfig
