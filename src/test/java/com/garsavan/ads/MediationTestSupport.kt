// Shared by the issue 9/10 tests: starts the SDK on the local backend and the mediation stand-ins,
// waits on the main looper, and records the SDK's ad callbacks.
package com.garsavan.ads

import android.app.Activity
import android.os.Looper
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.stubs.backend.LocalBackend
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where the stand-ins call back) until [done] holds; fails after [seconds]. */
fun eventually(what: String, seconds: Int = 10, done: () -> Boolean) {
    val deadline = System.nanoTime() + seconds * 1_000_000_000L
    while (!done()) {
        if (System.nanoTime() > deadline) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lets posted work run for [millis] of looper time, for checks that something did not happen. */
fun settle(millis: Long = 300) {
    repeat((millis / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/** Starts the local backend and inits the SDK on it as app "example-app" with [mediation]. */
fun startSdk(mediation: GarsavanMediationType, userId: String): LocalBackend {
    // A sampled user would send its remote debug log to the vendor's fixed host.
    assertFalse(UserSampler.isSampled(userId, 1.0))
    val backend = LocalBackend()
    val config = GarsavanInitConfig(
        apiKey = "test-key",
        appId = "example-app",
        internalUserId = userId,
        parameters = mapOf(CustomDomain.PARAMETER to backend.start()),
    )
    GarsavanSdk.init(RuntimeEnvironment.getApplication(), config, GarsavanMediationInfo(mediation, "test-$mediation-key"))
    return backend
}

/** Waits until the mediation SDK is up and the config's strategy is in use. */
fun awaitMediationAndConfig() = eventually("mediation init and config") {
    DependencyContainer.mediationInitializer.initializationState.value && DependencyContainer.configRepository.strategy != null
}

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Records every SDK ad callback as a short line, e.g. "loaded inter-fallback" or "clicked". */
class Calls : GarsavanAdsLoadCallback, GarsavanAdsShowCallback, GarsavanAdsAdViewCallback {
    val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val ads: MutableList<GarsavanAd> = java.util.Collections.synchronizedList(mutableListOf())
    val errors: MutableList<GarsavanAdError> = java.util.Collections.synchronizedList(mutableListOf())

    private fun add(line: String, ad: GarsavanAd? = null) {
        lines += line
        ad?.let { ads += it }
    }

    override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = add("loaded ${garsavanAd.adUnitId}", garsavanAd)
    override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) {
        errors += garsavanAdError
        add("failed")
    }
    override fun onAdShowSuccess(garsavanAd: GarsavanAd) = add("shown", garsavanAd)
    override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) {
        errors += garsavanAdError
        add("showFailed")
    }
    override fun onAdClicked(garsavanAd: GarsavanAd) = add("clicked", garsavanAd)
    override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = add("revenue", garsavanAd)
    override fun onAdHidden(garsavanAd: GarsavanAd) = add("hidden", garsavanAd)
    override fun onAdRewarded(garsavanAd: GarsavanAd) = add("rewarded", garsavanAd)

    fun has(prefix: String) = synchronized(lines) { lines.any { it.startsWith(prefix) } }
}
