/*
 * Answers readiness and show requests for interstitial and rewarded ads by looking up ready
 * instances in the instance manager's per-format maps. It starts loads either through the loading
 * strategy (trial) or directly through the instance manager (holdout). Showing without an ad unit
 * ID first gives a ready fallback ad a random chance set by the strategy settings, then picks the
 * highest-valued ready ad, optionally letting interstitials compete for rewarded requests. Banner
 * and MREC formats make the readiness and show checks throw IllegalStateException. Other failures
 * come back as ShowStart.NotStarted values or failed Results.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.strategy.AdValue
import com.garsavan.ads.internal.strategy.Settings
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlin.random.Random

/**
 * Facade for fullscreen ad operations.
 * Delegates to [AdInstanceManager] (ad instance creation and loading) and [LoadingStrategy]
 * (strategy-based loading orchestration).
 *
 * Show failures for an available format come back as [ShowStart.NotStarted] values.
 */
internal class FullscreenAdapterImpl(
    private val configRepository: ConfigRepository,
    private val adInstanceManager: AdInstanceManager,
    private val loadingStrategy: LoadingStrategy
) : FullscreenAdapter {

    /**
     * Only reports whether an ad exists. With no unit ID any ready instance counts; with one, only
     * that unit counts. The rewarded-to-interstitial swap applies only when no unit ID is given.
     */
    override fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean {
        val readyAd = when (adFormatType) {
            GarsavanAdFormatType.INTER -> if (adUnitId == null) {
                adInstanceManager.interstitialInstances.values.firstOrNull { it.isReady }
            } else {
                adInstanceManager.interstitialInstances[adUnitId]?.takeIf { it.isReady }
            }
            GarsavanAdFormatType.REWARD -> if (adUnitId == null) {
                // Without a rewarded ad, a ready interstitial counts when swapRvInter is on
                adInstanceManager.rewardedInstances.values.firstOrNull { it.isReady }
                    ?: if (configRepository.strategy?.settings?.rewarded?.swapRvInter == true) {
                        adInstanceManager.interstitialInstances.values.firstOrNull { it.isReady }
                    } else {
                        null
                    }
            } else {
                adInstanceManager.rewardedInstances[adUnitId]?.takeIf { it.isReady }
            }
            // Throwing rather than returning false means callers must keep these formats away from
            // this method.
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC ->
                throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
        }
        return readyAd != null
    }

    override fun show(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?
    ): ShowStart {
        // The format check runs before selection and outside the try block, so banner and MREC
        // throw instead of becoming a NotStarted value.
        check(adFormatType != GarsavanAdFormatType.BANNER && adFormatType != GarsavanAdFormatType.MREC) {
            "${adFormatType.name} ads are not supported as fullscreen ads"
        }
        val ad = selectAdToShow(adFormatType, adUnitId)
        if (ad == null) {
            val message = "Show error: No loaded $adFormatType ad."
            GarsavanLogger.warn(TAG, message)
            return ShowStart.NotStarted(message)
        }
        // Only exceptions raised by showAd become NotStarted. A null exception message falls back
        // to a fixed text.
        return try {
            ShowStart.Started(ad.showAd(activity, placementId, customData))
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Unexpected error showing $adFormatType: ${e.message}")
            ShowStart.NotStarted(e.message ?: "Unexpected show error")
        }
    }

    override fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?) {
        adInstanceManager.setExtraParameter(adFormatType, adUnitId, key, value)
    }

    override fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?) {
        adInstanceManager.setLocalExtraParameter(adFormatType, adUnitId, key, value)
    }

    /**
     * Trial loading starts the strategy for this format and publisher unit, then suspends until
     * awaitLoadedAd returns an ad.
     */
    override suspend fun loadTrial(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int?) -> Unit,
        trackCooldownSkip: (String, String, String, Double, List<String>, String, Int?) -> Unit
    ): FullscreenAd {
        loadingStrategy.startLoading(adFormatType, publisherAdUnitId, trackAdSequentialCall, trackCooldownSkip)
        return loadingStrategy.awaitLoadedAd(adFormatType)
    }

    override suspend fun loadHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int?) -> Unit
    ): Result<GarsavanAdInternal> {
        // Holdout loads bypass the loading strategy and request a single unit, so only the first
        // returned instance is used. A null result fails with noAdAvailableException.
        val ads = adInstanceManager.createOrGetAdInstance(listOf(adUnit), adFormatType, adFormatType, "holdout")
            ?: return Result.failure(FullscreenAdapter.noAdAvailableException)
        val ad = ads.first()

        // An instance that is already ready is returned as is, without starting another load.
        if (ad.isReady) {
            GarsavanLogger.info(TAG, "Holdout ad already ready: ${ad.adUnitId}")
            return Result.success(ad)
        }

        GarsavanLogger.info(TAG, "Starting holdout load for: ${ad.adUnitId}")
        // Each holdout load attempt gets a fresh load ID, which is passed with requestId to the
        // instance manager.
        val loadId = adInstanceManager.newAdLoadId()

        val outcome = adInstanceManager.startLoadingAd(
            adFormatType, adFormatType, ad, true, loadId, requestId
        ) { loadedAd, format, isHoldout, errorMessage ->
            trackAdSequentialCall(loadedAd, format, isHoldout, errorMessage, null) // No position in holdout mode
        }

        // Filled succeeds with the same instance. NoFill prefers the instance's own loadError
        // wrapped in AdLoadFailedException. Ignored fails with loadIgnoredException, which keeps a
        // dropped load distinct from a no-fill.
        return when (outcome) {
            LoadOutcome.Filled -> Result.success(ad)
            LoadOutcome.NoFill -> {
                val loadError = ad.loadError
                Result.failure(
                    if (loadError != null) FullscreenAdapter.AdLoadFailedException(loadError)
                    else FullscreenAdapter.noAdAvailableException
                )
            }
            LoadOutcome.Ignored -> Result.failure(FullscreenAdapter.loadIgnoredException)
        }
    }

    /**
     * show() does not call this itself, so callers must report a show here for the loading
     * strategy to react to it.
     */
    override fun notifyShown(adFormatType: GarsavanAdFormatType) {
        loadingStrategy.onAdShown(adFormatType)
    }

    // ── Ad instance lookup ──────────────────────────────────────────────────

    private fun getAdInstance(adFormatType: GarsavanAdFormatType, adUnitId: String): FullscreenAd? {
        // Returns the instance regardless of readiness; callers apply the isReady check
        // themselves.
        return when (adFormatType) {
            GarsavanAdFormatType.INTER -> adInstanceManager.interstitialInstances[adUnitId]
            GarsavanAdFormatType.REWARD -> adInstanceManager.rewardedInstances[adUnitId]
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> null
        }
    }

    // ── Fallback selection ────────────────────────────────────────────────

    /**
     * Selects an ad to show. With a specific ad unit ID, returns only that ad if it is ready.
     * Without one, picks a low-floor fallback via die roll, or otherwise the highest-value ready ad
     * of the format (for rewarded format with swapRvInter on, compared against interstitial ads).
     */
    private fun selectAdToShow(adFormatType: GarsavanAdFormatType, adUnitId: String?): FullscreenAd? {
        if (adUnitId != null) {
            return getAdInstance(adFormatType, adUnitId)?.takeIf { it.isReady }
        }
        return selectBestAvailable(adFormatType)
    }

    /**
     * Selects the best available ad when no specific ad unit ID is requested.
     * Priority: (1) fallback ad if its die roll passes, (2) highest-value ad, with the rewarded
     * format swap comparison when enabled.
     */
    private fun selectBestAvailable(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        // For any format other than INTER and REWARD, the method returns null immediately.
        val readyAds = when (adFormatType) {
            GarsavanAdFormatType.INTER -> adInstanceManager.interstitialInstances.values.filter { it.isReady }
            GarsavanAdFormatType.REWARD -> adInstanceManager.rewardedInstances.values.filter { it.isReady }
            else -> return null
        }
        // Settings may be null. The die roll then sees a zero percentage and is skipped, and
        // AdValue.pick receives null.
        val settings = configRepository.strategy?.settings

        fallbackByDieRoll(adFormatType, readyAds, settings)?.let { fallbackAd ->
            GarsavanLogger.info(TAG, "Fallback ad selected for $adFormatType: ${fallbackAd.adUnitId}")
            return fallbackAd
        }

        // Select the highest-value ad (rewarded/interstitial swap when enabled)
        val rewarded = settings?.rewarded
        // Without rewarded settings, rewarded ads go through plain AdValue.pick, so interstitials
        // are never considered.
        val highestAd = if (adFormatType == GarsavanAdFormatType.REWARD && rewarded != null) {
            if (rewarded.swapRvInter) {
                // swapRvInter=true: compare best rewarded with best interstitial
                val interstitialAds = adInstanceManager.interstitialInstances.values.filter { it.isReady }
                GarsavanLogger.info(
                    TAG,
                    "swapRvInter: comparing ${interstitialAds.size} interstitial ads with ${readyAds.size} rewarded ads"
                )
                AdValue.pickWithSwap(readyAds, interstitialAds, settings)
            } else {
                // swapRvInter=false: only compare rewarded ads
                AdValue.pick(readyAds, settings)
            }
        } else {
            AdValue.pick(readyAds, settings)
        }

        // AdValue.of recomputes the chosen ad's value here only for the log line.
        val message = "Highest value ad selected for $adFormatType: " +
            (highestAd?.let { "${it.adUnitId} (value ${AdValue.of(it, settings)})" } ?: "none")
        GarsavanLogger.info(TAG, message)
        return highestAd
    }

    // ── Fallback selection helpers ──────────────────────────────────────────

    /**
     * Die roll for the fallback ad.
     * Only applies to Google fallback ads for interstitial and rewarded formats.
     * If the ad is Google and fallback and has lowCpmShowPercentage defined for its format,
     * randomly decide if we should show it based on the percentage chance.
     */
    private fun fallbackByDieRoll(
        adFormatType: GarsavanAdFormatType,
        readyAds: List<FullscreenAd>,
        settings: Settings?
    ): FullscreenAd? {
        // Only the first ready ad flagged isFallback is considered. If its network does not match,
        // no other fallback ad is tried.
        val fallbackAd = readyAds.firstOrNull { it.isFallback } ?: return null
        if (!isGoogleAd(fallbackAd)) return null

        val showPercentage = settings?.lowCpmShowPercentage(adFormatType) ?: 0.0
        if (showPercentage <= 0.0) return null

        val roll = Random.nextFloat()
        // nextFloat is uniform in [0, 1), so the setting acts as a fraction of 1. For example,
        // 0.25 shows the fallback when the roll is below 0.25, about one time in four. Any value
        // of 1.0 or more always shows it.
        val showFallback = roll < showPercentage.toFloat()
        GarsavanLogger.info(
            TAG,
            "Die roll for $adFormatType: percentage=$showPercentage, roll=$roll, showFallback=$showFallback"
        )
        return fallbackAd.takeIf { showFallback }
    }

    /**
     * Returns true if the ad is from Google network.
     */
    private fun isGoogleAd(ad: FullscreenAd): Boolean {
        // A null network name never matches. Otherwise, matching is a case-insensitive substring
        // check against each entry, so a name containing "admob" in any case counts.
        val networkName = ad.networkName?.uppercase() ?: return false
        return GOOGLE_NETWORK_NAMES.any { networkName.contains(it) }
    }

    companion object {
        private const val TAG = "FullscreenAdapter"

        // Google ad source network identifiers for network name comparison
        private val GOOGLE_NETWORK_NAMES = listOf("GOOGLE", "ADMOB")
    }
}
