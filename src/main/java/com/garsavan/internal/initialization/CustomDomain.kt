package com.garsavan.internal.initialization

/**
 * Lets the app point the SDK at another backend: GarsavanInitConfig.parameters[[PARAMETER]] (for
 * example a local test server's URL) replaces the default endpoint.
 */
object CustomDomain {
    const val PARAMETER = "custom_domain"

    /** The custom domain as a base URL (https:// added when no scheme is given), else [default]. */
    fun resolveEndpoint(parameters: Map<String, String>, default: () -> String): String {
        val domain = parameters[PARAMETER]?.trim()?.trimEnd('/').orEmpty()
        if (domain.isEmpty()) return default()
        return if (domain.contains("://")) domain else "https://$domain"
    }
}
