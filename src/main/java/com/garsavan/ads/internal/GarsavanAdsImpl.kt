/*
 * Implements the ad API. Banner and MREC views are built for the configured mediator, fullscreen
 * loads go to one loader per format, and shows go through the fullscreen adapter. Every load, show
 * and readiness check first checks that the mediation SDK is initialized. If it is not, failure
 * reporting is launched in the scope and the call fails or returns false at once. Load requests
 * are deduplicated through loadJobs, each load runs as a coroutine, and its outcome is posted
 * through a Handler. A started show is read as a stream of ShowEvent values: analytics run in the
 * scope, app callbacks go through the handler, and the loaders are notified once the show ends.
 * Holdout users pass their ad unit id to the adapter. Trial users pass null and receive errors
 * without a unit id.
 */
package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import android.os.Handler

import com.garsavan.ads.CallbackDelivery
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.HeldHoldoutLoads
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.ShowSlot
import com.garsavan.ads.internal.adapter.ShowStart
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayAdView
import com.garsavan.ads.internal.history.AdRequestHistory
import com.garsavan.ads.internal.repository.trackSequentialCallDueToInitializationError
import com.garsavan.ads.internal.repository.logAdClickedEvent
import com.garsavan.ads.internal.repository.logAdHiddenEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.SessionImpressions
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The reporters, held-load store, history and session counter may be null. Every use goes through
 * ?. or an early return, so a missing one turns its feature off. The two expiration callback
 * setters log a warning instead. consentSnapshotProvider is a function, so each banner view and
 * each sequential-call event reads the snapshot at the moment it is used.
 */
internal class GarsavanAdsImpl(
    private val context: Context,
    override val Max: GarsavanApplovinFunctions,
    private val scope: CoroutineScope,
    internal val eventRepository: EventRepository,
    internal val mediationInitializer: MediationInitializer,
    private val fullscreenAdapter: FullscreenAdapter,
    private val interstitialAdLoader: FullscreenAdLoader,
    private val rewardedAdLoader: FullscreenAdLoader,
    private val uniqueIdGenerator: UniqueIdGenerator,
    internal val configRepository: ConfigRepository,
    private val mediationInfo: GarsavanMediationInfo,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val expirationReporter: AppLovinExpirationReporter? = null,
    private val heldHoldoutLoads: HeldHoldoutLoads? = null,
    private val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    private val adRequestHistory: AdRequestHistory? = null,
    private val sessionImpressions: SessionImpressions? = null
) : GarsavanAdsInternal {

    // Resolved once at construction and passed to every banner and MREC tracker and revenue event.
    internal val mediatorName: String = mediationInfo.mediationType.mediatorName

    // Maps each makeLoadKey key to the last load Job started for it. A new load is refused while
    // the stored job is active. A finished job stays in the map until the next load with the same
    // key replaces it. Only the @Synchronized load methods read and write it.
    val loadJobs = mutableMapOf<String, Job>()

    // Kept so that repeated rewarded loads do not start a second swap preload while one is still
    // running.
    var interstitialSwapPreloadJob: Job? = null

    // Holdout loads are keyed per unit, so holdout:INTER:unit-a and holdout:INTER:unit-b can run
    // at the same time. Trial loads share one key per format (trial:INTER), so only one trial
    // interstitial load runs at a time, whatever unit id is passed.
    private fun makeLoadKey(isHoldout: Boolean, adFormatType: GarsavanAdFormatType, adUnitId: String): String {
        return if (isHoldout) "holdout:${adFormatType.name}:$adUnitId"
        else "trial:${adFormatType.name}"
    }

    // configResult is the outcome of the first config attempt, which ran before this call. The
    // returned Job completes once initializeSdk has returned and initFollowUp has logged it.
    override fun init(configResult: Any?, userId: String): Job {
        return scope.launch {
            val result = mediationInitializer.initializeSdk(mediationInfo.key, userId)
            // A failure is only logged; no exception leaves the coroutine.
            result.fold(
                onSuccess = { initFollowUp(this@GarsavanAdsImpl, configResult) },
                onFailure = { ex ->
                    GarsavanLogger.error(TAG, "${mediationInfo.mediationType} SDK initialization failed: ${ex.message}")
                }
            )
        }
    }

    // Fire-and-forget: the refresh runs in its own coroutine, so loads and shows never wait for
    // it. Any Exception it throws is logged at debug level and not passed on.
    private fun triggerCacheRefresh() {
        scope.launch {
            try {
                configRepository.refreshCache()
            } catch (e: Exception) {
                GarsavanLogger.debug(TAG, "Cache refresh error: ${e.message}")
            }
        }
    }

    // A new tracker is built for each view. requestId is read once here. initOutcome, isHoldout
    // and the country code are lambdas, so the tracker sees their values when it uses them.
    @Synchronized
    override fun createBannerAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.BANNER
        val tracker = AdViewEventTracker(
            eventRepository = eventRepository,
            scope = scope,
            requestId = configRepository.requestId,
            initOutcome = { configRepository.initOutcome },
            isHoldout = { configRepository.isHoldout },
            adFormatType = adFormatType,
            countryCodeProvider = { mediationInitializer.countryCode },
            mediatorName = mediatorName
        )

        // The when covers every mediation type, so a new type needs a branch here. Only the MAX
        // view gets isFixedSize and the review reporter.
        return when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> ApplovinAdView(
                context = context,
                adUnitId = adUnitId,
                adFormatType = adFormatType,
                isFixedSize = true,
                eventTracker = tracker,
                uniqueIdGenerator = uniqueIdGenerator,
                consentSnapshot = consentSnapshotProvider,
                reviewReporter = reviewReporter
            )
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayAdView(
                context = context,
                adUnitId = adUnitId,
                adFormatType = adFormatType,
                eventTracker = tracker,
                uniqueIdGenerator = uniqueIdGenerator,
                consentSnapshot = consentSnapshotProvider
            )
        }
    }

    // Same as createBannerAdView, except the format is MREC and the MAX view gets isFixedSize =
    // false.
    @Synchronized
    override fun createMrecAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.MREC
        val tracker = AdViewEventTracker(
            eventRepository = eventRepository,
            scope = scope,
            requestId = configRepository.requestId,
            initOutcome = { configRepository.initOutcome },
            isHoldout = { configRepository.isHoldout },
            adFormatType = adFormatType,
            countryCodeProvider = { mediationInitializer.countryCode },
            mediatorName = mediatorName
        )

        return when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> ApplovinAdView(
                context = context,
                adUnitId = adUnitId,
                adFormatType = adFormatType,
                isFixedSize = false,
                eventTracker = tracker,
                uniqueIdGenerator = uniqueIdGenerator,
                consentSnapshot = consentSnapshotProvider,
                reviewReporter = reviewReporter
            )
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayAdView(
                context = context,
                adUnitId = adUnitId,
                adFormatType = adFormatType,
                eventTracker = tracker,
                uniqueIdGenerator = uniqueIdGenerator,
                consentSnapshot = consentSnapshotProvider
            )
        }
    }

    // Delegates with a null config; the overload runs inside the same instance lock.
    @Synchronized
    override fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        loadInterstitial(adUnitId, null, callback)
    }

    // Steps run in this order: initialization check, duplicate check, clearing of held holdout
    // state, then launch. The lock makes reading and writing loadJobs atomic with respect to the
    // other synchronized calls.
    @Synchronized
    override fun loadInterstitial(
        adUnitId: String,
        config: GarsavanAdConfig?,
        callback: GarsavanAdsLoadCallback
    ) {
        val adFormatType = GarsavanAdFormatType.INTER
        // Read once, so the key, the launched load and the error formatting all use the same group
        // even if the repository changes during the load.
        val isHoldout = configRepository.isHoldout
        GarsavanLogger.info(TAG, "loadInterstitial called for adUnitId=$adUnitId, userGroup=${if (isHoldout) "HOLDOUT" else "TRIAL"}")

        checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
            trackSequentialCall = { loadId, adFmt, initOutcome, isHo, error ->
                eventRepository.trackSequentialCallDueToInitializationError(
                    loadId, adFmt, initOutcome, isHo, error, consentSnapshotProvider())
            }
        )?.let { errorMessage ->
            GarsavanLogger.error(TAG, "loadInterstitial failed due to initialization error: $errorMessage")
            // Called directly on the caller's thread, not through a handler. The unit id is
            // attached only for holdout users.
            callback.onAdLoadFailed(GarsavanAdError(errorMessage, if (isHoldout) adUnitId else null))
            return
        }

        val loadKey = makeLoadKey(isHoldout, adFormatType, adUnitId)
        val existingJob = loadJobs[loadKey]
        // A duplicate request returns without ever calling its callback. For example, two quick
        // trial loads for units a and b share trial:INTER, so the second is dropped silently.
        if (existingJob?.isActive == true) {
            GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
            return
        }
        // Runs before the launch, so held state for this format and unit is cleared before this
        // load can hold a callback again in handleLoadEvent.
        if (isHoldout) heldHoldoutLoads?.clear(adFormatType, adUnitId)

        // Created before the launch; every outcome of this load, including unexpected exceptions,
        // is posted through it.
        val handler = AndroidHandler.createHandler()
        val loadJob = scope.launch {
            try {
                // Launches a separate coroutine; the load below does not wait for the refresh.
                triggerCacheRefresh()
                GarsavanLogger.debug(TAG, "Starting $adFormatType load for ${if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"}")
                // Holdout loads pass the unit and the requestId current at run time. Trial loads
                // pass only the unit.
                val result = if (isHoldout) interstitialAdLoader.loadHoldout(adUnitId, configRepository.requestId)
                             else interstitialAdLoader.loadTrial(adUnitId)

                when (result) {
                    is LoadEvent.Success -> GarsavanLogger.info(TAG, "$adFormatType load succeeded: ${result.garsavanAd.logSummary()}")
                    is LoadEvent.NoFill -> GarsavanLogger.warn(TAG, "$adFormatType load failed: ${result.garsavanAdError.message}")
                    is LoadEvent.Ignored -> GarsavanLogger.warn(TAG, "$adFormatType load ignored: an ad for $adUnitId is showing, load again after it is hidden")
                }
                // The lines above only log. handleLoadEvent delivers the callback.
                handleLoadEvent(result, adFormatType, adUnitId, isHoldout, handler, callback)
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error loading $adFormatType: ${e.message}", e)
                // The error built here carries no unit id, whatever the user group.
                handler.post {
                    callback.onAdLoadFailed(GarsavanAdError(e.message ?: "Unexpected error"))
                }
            }
        }
        // Stored while still holding the lock, so a concurrent synchronized load with the same key
        // sees the active job.
        loadJobs[loadKey] = loadJob
    }

    companion object {
        private const val TAG = "GarsavanAds"
        private const val SEQUENTIAL_LOADING_ENABLED = false
    }

    // Not @Synchronized, unlike the load methods; interstitial and rewarded shows share showAd.
    override fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        val handler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.INTER, handler, adUnitId, placementId, customData, callback)
    }

    // When the SDK is not initialized, this returns false and still launches both failure-report
    // coroutines, with null trackers. So each poll before initialization starts two coroutines.
    override fun isInterstitialReady(adUnitId: String): Boolean {
        val adFormatType = GarsavanAdFormatType.INTER
        val isHoldout = configRepository.isHoldout

        val initializationError = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout
        )

        if (initializationError != null) return false

        // Holdout users ask by unit id; trial users pass null and ask about the format's single
        // trial slot.
        return fullscreenAdapter.isReady(adFormatType, if (isHoldout) adUnitId else null)
    }

    // Extra parameters always carry the unit id, unlike isReady and show, which pass null for
    // trial users.
    override fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) {
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    // With no expiration reporter injected, the elvis branch logs a warning and the callback is
    // dropped.
    override fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        expirationReporter?.setInterstitialCallback(callback)
            ?: GarsavanLogger.warn(
                TAG,
                "setInterstitialExpiredAdReloadedCallback ignored: expired-ad replacement reporting " +
                    "requires AppLovin MAX mediation — the callback will never be invoked"
            )
    }

    // Forwarded with the unit id for both user groups.
    override fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    // Delegates with a null config, as loadInterstitial does.
    @Synchronized
    override fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        loadRewarded(adUnitId, null, callback)
    }

    // Follows the same steps as the interstitial load. The only addition is the swap preload,
    // started before this load is launched.
    @Synchronized
    override fun loadRewarded(
        adUnitId: String,
        config: GarsavanAdConfig?,
        callback: GarsavanAdsLoadCallback
    ) {
        val adFormatType = GarsavanAdFormatType.REWARD
        val isHoldout = configRepository.isHoldout
        GarsavanLogger.info(TAG, "loadRewarded called for adUnitId=$adUnitId, userGroup=${if (isHoldout) "HOLDOUT" else "TRIAL"}")

        checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
            trackSequentialCall = { loadId, adFmt, initOutcome, isHo, error ->
                eventRepository.trackSequentialCallDueToInitializationError(
                    loadId, adFmt, initOutcome, isHo, error, consentSnapshotProvider())
            }
        )?.let { errorMessage ->
            GarsavanLogger.error(TAG, "loadRewarded failed due to initialization error: $errorMessage")
            callback.onAdLoadFailed(GarsavanAdError(errorMessage, if (isHoldout) adUnitId else null))
            return
        }

        val loadKey = makeLoadKey(isHoldout, adFormatType, adUnitId)
        val existingJob = loadJobs[loadKey]
        if (existingJob?.isActive == true) {
            GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
            return
        }
        if (isHoldout) heldHoldoutLoads?.clear(adFormatType, adUnitId)

        // Runs after the duplicate check, so a refused rewarded request never starts a preload.
        preloadInterstitialForSwapIfNeeded(isHoldout)

        val handler = AndroidHandler.createHandler()
        val loadJob = scope.launch {
            try {
                triggerCacheRefresh()
                GarsavanLogger.debug(TAG, "Starting $adFormatType load for ${if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"}")
                val result = if (isHoldout) rewardedAdLoader.loadHoldout(adUnitId, configRepository.requestId)
                             else rewardedAdLoader.loadTrial(adUnitId)

                when (result) {
                    is LoadEvent.Success -> GarsavanLogger.info(TAG, "$adFormatType load succeeded: ${result.garsavanAd.logSummary()}")
                    is LoadEvent.NoFill -> GarsavanLogger.warn(TAG, "$adFormatType load failed: ${result.garsavanAdError.message}")
                    is LoadEvent.Ignored -> GarsavanLogger.warn(TAG, "$adFormatType load ignored: an ad for $adUnitId is showing, load again after it is hidden")
                }
                handleLoadEvent(result, adFormatType, adUnitId, isHoldout, handler, callback)
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error loading $adFormatType: ${e.message}", e)
                handler.post {
                    callback.onAdLoadFailed(GarsavanAdError(e.message ?: "Unexpected error"))
                }
            }
        }
        loadJobs[loadKey] = loadJob
    }

    // Runs only for trial users and only when strategy.settings.rewarded.swapRvInter is true; a
    // null strategy, settings or rewarded block means no preload. It starts a trial interstitial
    // load with a null unit and no callback. The result is discarded and exceptions are logged as
    // warnings. The job is not stored in loadJobs, so it never causes a caller's loadInterstitial
    // to be refused as a duplicate.
    private fun preloadInterstitialForSwapIfNeeded(isHoldout: Boolean) {
        if (isHoldout) return
        if (interstitialSwapPreloadJob?.isActive == true) return
        val rewardedSettings = configRepository.strategy?.settings?.rewarded
        if (rewardedSettings != null && rewardedSettings.swapRvInter) {
            GarsavanLogger.info(TAG, "swapRvInter: preloading interstitial for potential rewarded-slot swap")
            interstitialSwapPreloadJob = scope.launch {
                try {
                    interstitialAdLoader.loadTrial(null)
                } catch (e: Exception) {
                    GarsavanLogger.warn(TAG, "swapRvInter interstitial preload failed: ${e.message}")
                }
            }
        }
    }

    // Shares showAd with showInterstitial.
    override fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        val handler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.REWARD, handler, adUnitId, placementId, customData, callback)
    }

    // Same readiness rules as isInterstitialReady, for the REWARD format.
    override fun isRewardedReady(adUnitId: String): Boolean {
        val adFormatType = GarsavanAdFormatType.REWARD
        val isHoldout = configRepository.isHoldout

        val initializationError = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout
        )

        if (initializationError != null) return false

        return fullscreenAdapter.isReady(adFormatType, if (isHoldout) adUnitId else null)
    }

    // Forwarded with the unit id for both user groups.
    override fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) {
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    // With no expiration reporter injected, the elvis branch logs a warning and the callback is
    // dropped.
    override fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        expirationReporter?.setRewardedCallback(callback)
            ?: GarsavanLogger.warn(
                TAG,
                "setRewardedExpiredAdReloadedCallback ignored: expired-ad replacement reporting " +
                    "requires AppLovin MAX mediation — the callback will never be invoked"
            )
    }

    // Forwarded with the unit id for both user groups.
    override fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    // Success and NoFill post the matching callback. Ignored acts only for holdout users. For a
    // trial user, an ignored load posts nothing, so that request's callback is never called.
    private fun handleLoadEvent(
        result: LoadEvent,
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        isHoldout: Boolean,
        handler: Handler,
        callback: GarsavanAdsLoadCallback
    ) {
        when (result) {
            is LoadEvent.Success -> handler.post { callback.onAdLoadSuccess(result.garsavanAd) }
            is LoadEvent.NoFill -> handler.post { callback.onAdLoadFailed(result.garsavanAdError) }
            is LoadEvent.Ignored -> {
                if (isHoldout) {
                    // LevelPlay fails an ignored holdout load right away; other
                    // mediators keep the callback in heldHoldoutLoads.
                    if (mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.LevelPlay) {
                        handler.post {
                            callback.onAdLoadFailed(
                                GarsavanAdError(
                                    message = "Load ignored: an ad from this unit is showing",
                                    adUnitId = adUnitId
                                )
                            )
                        }
                    } else {
                        // If heldHoldoutLoads is null, the callback is dropped and never called.
                        heldHoldoutLoads?.hold(adFormatType, adUnitId, callback)
                    }
                }
            }
        }
    }

    // Steps run in this order: initialization check, cache refresh, adapter show. An
    // initialization failure calls onAdShowFailed directly on the caller's thread with an empty
    // ad. A NotStarted result is handled before returning. A Started result is consumed in a new
    // coroutine, so showAd does not block.
    private fun showAd(
        activity: Activity,
        adFormatType: GarsavanAdFormatType,
        handler: Handler,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        val isHoldout = configRepository.isHoldout

        val initializationError = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
            trackAdShowFailed = showAdFailureTracker(eventRepository)
        )

        if (initializationError != null) {
            val emptyAd = GarsavanAdInternal.createEmptyGarsavanAd()
            val garsavanAdError = GarsavanAdError(initializationError, if (isHoldout) adUnitId else null)
            callback.onAdShowFailed(emptyAd, garsavanAdError)
            return
        }

        // Runs only after the initialization check passes, so a failed show before initialization
        // never triggers a refresh.
        triggerCacheRefresh()

        // Holdout users show their unit; trial users pass null and show the format's trial slot.
        when (val result = fullscreenAdapter.show(
            adFormatType, activity, if (isHoldout) adUnitId else null,
            placementId, customData)) {
            is ShowStart.NotStarted ->
                handleShowNotStarted(result.errorMessage, adFormatType, isHoldout, handler, callback, adUnitId)
            is ShowStart.Started ->
                scope.launch {
                    // Runs until the slot's event channel closes, even after a terminal event.
                    handleShowEvents(result.slot, handler, callback, adFormatType, isHoldout)
                }
        }
    }

    // Does nothing unless the slot has a history record id and a history store exists. The time is
    // read before launching, so a slow save does not shift the recorded time. It is called for
    // every Success event.
    private fun recordImpression(slot: ShowSlot) {
        val recordId = slot.historyRecordId ?: return
        val history = adRequestHistory ?: return
        val shownAt = history.currentTimeMillis()
        scope.launch { history.saveImpressionRecord(recordId, shownAt) }
    }

    /**
     * Counts one session impression for the given format. A swapped
     * interstitial is counted under INTER by the caller.
     */
    private fun countImpression(adFormatType: GarsavanAdFormatType) {
        // handleShowEvents calls this at most once per show.
        val counter = sessionImpressions ?: return
        scope.launch { counter.countSessionImpression(adFormatType) }
    }

    // Reads slot.events until the channel closes. impressionCounted makes repeated Success events
    // count one session impression. terminalDelivered makes only the first Hidden or Failed notify
    // the loaders and deliver a terminal callback. Later terminal events still log analytics.
    private suspend fun handleShowEvents(slot: ShowSlot, handler: Handler,
                                         callback: GarsavanAdsShowCallback,
                                         adFormatType: GarsavanAdFormatType,
                                         isHoldout: Boolean) {
        var terminalDelivered = false
        var impressionCounted = false
        while (true) {
            // A closed channel ends the show, with or without a cause.
            val event = slot.events.receiveCatching().getOrNull() ?: return
            when (event) {
                is ShowEvent.Success -> {
                    // Unlike the session counter, this runs on every Success event.
                    recordImpression(slot)
                    if (!impressionCounted) {
                        // For example, a REWARD slot that served an ad with adFormat "inter" (case
                        // ignored) counts one impression under INTER.
                        countImpression(
                            if (isSwappedInterstitial(adFormatType, event.garsavanAd))
                                GarsavanAdFormatType.INTER else adFormatType)
                        impressionCounted = true
                    }
                    // The impression bookkeeping above is launched before this post, but it runs
                    // as separate coroutines.
                    handler.post { callback.onAdShowSuccess(event.garsavanAd) }
                }
                is ShowEvent.Clicked -> {
                    // Captured into a local so the launched coroutine and the posted callback use
                    // the same ad. initOutcome is read when the coroutine runs.
                    val garsavanAd = event.garsavanAd
                    scope.launch {
                        eventRepository.logAdClickedEvent(
                            requestId = garsavanAd.requestId,
                            adLoadId = garsavanAd.adLoadId,
                            placementTag = garsavanAd.placementTag,
                            adUnitId = garsavanAd.adUnitId,
                            adFormat = garsavanAd.adFormat,
                            networkName = garsavanAd.networkName,
                            creativeId = garsavanAd.creativeId,
                            isHoldout = isHoldout,
                            initOutcome = configRepository.initOutcome
                        )
                    }
                    handler.post { callback.onAdClicked(garsavanAd) }
                }
                is ShowEvent.Revenue -> {
                    // Garsavan revenue tracking runs regardless of the delivery mode.
                    scope.launch { trackRevenueEvent(event, this@GarsavanAdsImpl, adFormatType, slot, isHoldout) }
                    // The delivery mode is read for each event, so changing it during a show
                    // affects the later revenue events of that show.
                    when (GarsavanAds.revenueCallbackDelivery) {
                        CallbackDelivery.MAIN_THREAD ->
                            handler.post { callback.onAdRevenuePaid(event.garsavanAd) }
                        // Delivered directly, bypassing the handler.
                        CallbackDelivery.NATIVE_THREAD -> {
                            try {
                                // Runs inside this loop, so a slow handler delays the next show
                                // events. Throwables are caught so that one bad handler does not
                                // end the loop.
                                callback.onAdRevenuePaid(event.garsavanAd)
                            } catch (e: Throwable) {
                                GarsavanLogger.error(TAG,
                                    "onAdRevenuePaid handler threw during NATIVE_THREAD delivery: ${e.message}", e)
                            }
                        }
                    }
                }
                is ShowEvent.Reward -> {
                    // For any other format the Reward event is dropped. A swapped interstitial is
                    // rewarded on Hidden instead.
                    if (adFormatType == GarsavanAdFormatType.REWARD) {
                        handler.post { callback.onAdRewarded(event.garsavanAd) }
                    }
                }
                // Analytics tracking runs for every terminal event, including
                // a second one; the terminal callback is delivered only once.
                is ShowEvent.Hidden -> {
                    val garsavanAd = event.garsavanAd
                    scope.launch {
                        eventRepository.logAdHiddenEvent(
                            requestId = garsavanAd.requestId,
                            adLoadId = garsavanAd.adLoadId,
                            placementTag = garsavanAd.placementTag,
                            adUnitId = garsavanAd.adUnitId,
                            adFormat = garsavanAd.adFormat,
                            networkName = garsavanAd.networkName,
                            creativeId = garsavanAd.creativeId,
                            isHoldout = isHoldout,
                            initOutcome = configRepository.initOutcome
                        )
                    }
                    if (!terminalDelivered) {
                        terminalDelivered = true
                        // Runs in the loop while the callbacks below are only posted, so the
                        // loaders are notified before onAdHidden runs.
                        notifyAdConsumed(adFormatType, garsavanAd)
                        // Both calls are posted in order, so for a swapped interstitial
                        // onAdRewarded always runs before onAdHidden.
                        if (isSwappedInterstitial(adFormatType, garsavanAd)) {
                            handler.post { callback.onAdRewarded(garsavanAd) }
                        }
                        handler.post { callback.onAdHidden(garsavanAd) }
                    } else {
                        GarsavanLogger.warn(TAG,
                            "Second terminal event (Hidden) for ${garsavanAd.adUnitId}")
                    }
                }
                is ShowEvent.Failed -> {
                    val garsavanAd = event.garsavanAd
                    scope.launch {
                        // The logged format is the slot's format name, not the ad's own adFormat.
                        eventRepository.logAdShowFailedEvent(
                            requestId = garsavanAd.requestId,
                            adLoadId = garsavanAd.adLoadId,
                            adFormat = adFormatType.name,
                            networkName = garsavanAd.networkName,
                            creativeId = garsavanAd.creativeId,
                            isHoldout = isHoldout,
                            initOutcome = configRepository.initOutcome,
                            adStatus = "Show failed for ${adFormatType.name}, Error: ${event.error.message}",
                            adUnitId = garsavanAd.adUnitId
                        )
                    }
                    if (!terminalDelivered) {
                        terminalDelivered = true
                        notifyAdConsumed(adFormatType, garsavanAd)
                        handler.post {
                            // Trial users get the error copied with adUnitId = null. Holdout users
                            // get the error as emitted.
                            callback.onAdShowFailed(garsavanAd,
                                if (isHoldout) event.error else event.error.copy(adUnitId = null))
                        }
                    } else {
                        GarsavanLogger.warn(TAG,
                            "Second terminal event (Failed) for ${garsavanAd.adUnitId}")
                    }
                }
            }
        }
    }

    // With no ad shown, an empty ad stands in for the failure event and the callback. The loaders
    // are still notified through notifyAdConsumed. The error is built with the unit id and
    // stripped of it for trial users.
    private fun handleShowNotStarted(
        errorMessage: String,
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
        handler: Handler,
        callback: GarsavanAdsShowCallback,
        adUnitId: String
    ) {
        val emptyAd = GarsavanAdInternal.createEmptyGarsavanAd()
        val garsavanAdError = GarsavanAdError(errorMessage, adUnitId)

        scope.launch {
            eventRepository.logAdShowFailedEvent(
                requestId = emptyAd.requestId,
                adLoadId = emptyAd.adLoadId,
                adFormat = adFormatType.name,
                networkName = emptyAd.networkName,
                creativeId = emptyAd.creativeId,
                isHoldout = isHoldout,
                initOutcome = configRepository.initOutcome,
                adStatus = "Show failed for ${adFormatType.name}, Error: $errorMessage",
                adUnitId = emptyAd.adUnitId
            )
        }

        // Called before the post, so the loaders learn of the failure before the app's callback
        // runs.
        notifyAdConsumed(adFormatType, emptyAd)
        handler.post {
            callback.onAdShowFailed(emptyAd,
                if (!isHoldout) garsavanAdError.copy(adUnitId = null) else garsavanAdError)
        }
    }

    /**
     * Tells the trial loader of the given format that an ad was shown.
     * Holdout users are skipped.
     */
    private fun notifyAdShown(adFormatType: GarsavanAdFormatType) {
        // The user group is read when this is called, not taken from the show that ended.
        if (configRepository.isHoldout) return
        // Formats other than INTER and REWARD notify no loader.
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialAdLoader.notifyShown()
            GarsavanAdFormatType.REWARD -> rewardedAdLoader.notifyShown()
            else -> {}
        }
    }

    /**
     * Detects a show of a swapped ad: a rewarded slot that served an
     * INTER ad. The reward callback is also delivered for swapped shows.
     */
    private fun isSwappedInterstitial(adFormatType: GarsavanAdFormatType, garsavanAd: GarsavanAdInternal): Boolean =
        adFormatType == GarsavanAdFormatType.REWARD && garsavanAd.adFormat.equals("INTER", ignoreCase = true)

    /**
     * Reports a consumed show (hidden, failed or not started) to the loaders;
     * a swapped interstitial also notifies the interstitial loader.
     */
    private fun notifyAdConsumed(adFormatType: GarsavanAdFormatType, garsavanAd: GarsavanAdInternal) {
        // For a REWARD slot that served an INTER ad, the rewarded loader is notified here (trial
        // users only) and the interstitial loader below.
        notifyAdShown(adFormatType)
        if (isSwappedInterstitial(adFormatType, garsavanAd)) {
            interstitialAdLoader.notifyShown()
        }
    }

    /**
     * Checks the mediation SDK state and emits the appropriate observability
     * events (sequential-call tracking and/or failed show tracking) when it
     * is not initialized. Returns the failure message if the SDK is not
     * initialized (the caller should stop processing), or null if it is
     * initialized.
     */
    private fun checkAndHandleMediationInitializationError(
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
        trackSequentialCall: (suspend (
            loadId: String?,
            adFmt: String?,
            initOutcome: InitOutcome?,
            isHoldout: Boolean,
            error: String
        ) -> Unit)? = null,
        trackAdShowFailed: (suspend (
            adLoadId: String?,
            adFormat: String?,
            initOutcome: InitOutcome?,
            isHoldout: Boolean
        ) -> Unit)? = null
    ): String? {
        // The current value is read on every call, so a later successful initialization is seen by
        // the next call.
        if (!mediationInitializer.initializationState.value) {
            val failureMessage = "Mediation SDK is not initialized"

            // Both report coroutines are launched whether or not trackers are passed. The caller
            // gets the message back without waiting for either.
            scope.launch {
                reportSequentialCallFailure(
                    trackSequentialCall = trackSequentialCall,
                    adFormatType = adFormatType,
                    failureMessage = failureMessage,
                    garsavan = this@GarsavanAdsImpl,
                    isHoldout = isHoldout
                )
            }

            scope.launch {
                reportAdShowFailure(
                    trackAdShowFailed = trackAdShowFailed,
                    adFormatType = adFormatType,
                    failureMessage = failureMessage,
                    garsavan = this@GarsavanAdsImpl,
                    isHoldout = isHoldout
                )
            }

            // Every caller receives this same message and passes it into its GarsavanAdError.
            return failureMessage
        }
        return null
    }
}
