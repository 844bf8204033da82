package com.garsavan.internal.backend.model

/** Mediator-facing settings from the config: the extra-parameter key that carries a bid floor. */
internal data class MediationSettings(val overrideBidFloorKey: String?)
