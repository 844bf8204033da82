package com.garsavan.internal.backend.model

/** Where the ad configuration in use came from: a fresh backend answer or the stored cache. */
internal enum class InitOutcome { FRESH, CACHE }
