package com.garsavan.internal.initialization

/**
 * The vendor's production and development backends. [provide] gives an app's API endpoint; the
 * remote debug log dataset and token are not part of this code: they stay empty until set (an
 * empty token turns remote debug log uploads off).
 */
enum class ProdOrDevEnvironment(private val apiDomain: String) {
    PROD("api.sdk-vendor.example"),
    DEV("api.dev.sdk-vendor.example");

    @Volatile var axiomDataset: String = ""
    @Volatile var axiomToken: String = ""

    /** The app's endpoint: its own subdomain of this environment's API domain. */
    fun provide(appId: String): String {
        val label = appId.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '-' }.trim('-').take(63)
        return if (label.isEmpty()) "https://$apiDomain" else "https://$label.$apiDomain"
    }

    companion object {
        /** App ids that start with "dev-" or "dev_" belong to the development backend. */
        fun resolve(appId: String): ProdOrDevEnvironment =
            if (appId.trim().lowercase().let { it.startsWith("dev-") || it.startsWith("dev_") }) DEV else PROD
    }
}
