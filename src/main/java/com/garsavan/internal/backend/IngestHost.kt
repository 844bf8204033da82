package com.garsavan.internal.backend

/** One endpoint that accepts event batches. */
internal data class IngestHost(val baseUrl: String) {
    val eventsUrl: String get() = "$baseUrl/v1/events"
}

/** Builds the ordered list of ingest hosts EventsApiClient tries: the base endpoint first. */
internal object IngestHostSelector {
    fun hostsFor(base: String, vararg fallbacks: String): List<IngestHost> =
        (listOf(base) + fallbacks)
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotEmpty() }
            .distinct()
            .map(::IngestHost)
}
