/*
 * Tests how CustomDomain.resolveEndpoint picks the backend URL from init parameters, and how
 * ProdOrDevEnvironment maps an app id to an environment and its endpoint.
 */
package com.garsavan.internal.initialization

import org.junit.Assert.assertEquals
import org.junit.Test

class EndpointResolutionTest {
    private fun resolve(vararg params: Pair<String, String>) =
        CustomDomain.resolveEndpoint(mapOf(*params)) { "https://default.example" }

    @Test
    fun customDomainParameterOverridesTheDefaultEndpoint() {
        // The value is trimmed and its trailing slash dropped, and the http scheme is kept.
        assertEquals("http://127.0.0.1:8080", resolve(CustomDomain.PARAMETER to " http://127.0.0.1:8080/ "))
        assertEquals("https://ads.test.example", resolve(CustomDomain.PARAMETER to "ads.test.example"))
        // A blank value, or no custom-domain key at all, falls back to the lambda's default.
        assertEquals("https://default.example", resolve(CustomDomain.PARAMETER to "  "))
        assertEquals("https://default.example", resolve("other" to "x.example"))
    }

    @Test
    fun environmentFollowsTheAppIdAndGivesItsEndpoint() {
        // Leading space and case are ignored; "dev" followed by "-" or "_" means DEV, while
        // "devgame" is PROD.
        assertEquals(ProdOrDevEnvironment.DEV, ProdOrDevEnvironment.resolve(" DEV-game"))
        assertEquals(ProdOrDevEnvironment.DEV, ProdOrDevEnvironment.resolve("dev_game"))
        assertEquals(ProdOrDevEnvironment.PROD, ProdOrDevEnvironment.resolve("devgame"))
        assertEquals(ProdOrDevEnvironment.PROD, ProdOrDevEnvironment.resolve("example-app"))
        // The PROD endpoint lowercases the app id and drops "!", while the DEV endpoint ignores
        // the app id.
        assertEquals("https://example-app.api.sdk-vendor.example", ProdOrDevEnvironment.PROD.provide("Example-App!"))
        assertEquals("https://api.dev.sdk-vendor.example", ProdOrDevEnvironment.DEV.provide("--"))
    }
}
