/*
 * Builds and holds the SDK's shared service graph as a process-wide singleton. A synchronized init
 * first wires the application context, endpoints, storage, session, event pipeline and remote
 * debug log in a fixed order. It then either stops in analytics-only mode or goes on to build the
 * ad stack through initializeAdsComponents. A later init that carries mediation info adds the ad
 * stack once. Many components receive lambdas instead of values, so they read the current remote
 * debug log, mediation initializer, init latency or load strategy selector at call time, which
 * lets an object be created before the things it refers to.
 */
package com.garsavan.internal.di

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.ProcessLifecycleOwner

import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.ConsentSnapshotProvider
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.HeldHoldoutLoads
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInitializer
import com.garsavan.ads.internal.history.AdRequestHistory
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.IngestHost
import com.garsavan.internal.backend.IngestHostSelector
import com.garsavan.internal.backend.ModelApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.AxiomDebugLogClient
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.DownloadedModelStore
import com.garsavan.internal.ondevice.OnDeviceModelRuntime
import com.garsavan.internal.ondevice.PlayServicesLiteRt
import com.garsavan.internal.ondevice.floor.FloorModelDecider
import com.garsavan.internal.ondevice.floor.FloorModelDeviceFacts
import com.garsavan.internal.ondevice.floor.FloorModelInputBuilder
import com.garsavan.internal.ondevice.floor.FloorModelLoader
import com.garsavan.internal.ondevice.floor.FloorModelSource
import com.garsavan.internal.ondevice.floor.ModelInferenceLog
import com.garsavan.internal.ondevice.floor.toEventProperties
import com.garsavan.internal.ondevice.strategy.LoadStrategySelector
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionImpressions
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Simple dependency injection container for the Garsavan SDK.
 * Manages SDK initialization and provides access to core services.
 *
 * Thread-safe: all initialization within init() is synchronized.
 */
internal object DependencyContainer {

    private const val TAG = "DependencyContainer"

    /**
     * Assigned during every first init that reaches this step; unlike most fields here it has no
     * private setter, so code outside the container can also replace it.
     */
    lateinit var analytics: GarsavanAnalytics
    /**
     * Assigned only when ads are initialized, either at a first init with mediation info or on a
     * later upgrade call; in analytics-only mode reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var garsavanAds: GarsavanAdsInternal
    /**
     * Built for both MAX and LevelPlay mediation, from the AppLovin SDK provider and the Activity
     * returned by currentActivityProvider.
     */
    lateinit var applovinFunctions: GarsavanApplovinFunctions

    /**
     * Holds the application context rather than the context passed to init; the lazy properties
     * and the AppLovin providers read it at call time, so touching them before init throws.
     */
    lateinit var context: Context
        private set
    /**
     * Remote debug log; sub-components read it lazily through providers.
     */
    var remoteDebugLog: RemoteDebugLog = RemoteDebugLog.Noop
        /**
         * Starts as Noop and is replaced once, during the first init, by createRemoteDebugLog;
         * components capture { remoteDebugLog } rather than the value, so those built before the
         * replacement still reach the new logger.
         */
        private set
    /**
     * Shared by the session manager, session impressions, the events client and the config cache;
     * the ad request history uses its own store instead.
     */
    lateinit var storage: LocalStorage
        private set
    lateinit var sessionManager: SessionManager
        private set
    lateinit var sessionImpressions: SessionImpressions
        private set
    /**
     * Receives { remoteDebugLog } although it is built before createRemoteDebugLog runs; the
     * lambda yields Noop until then and the real logger afterwards.
     */
    lateinit var eventsApiClient: EventsApiClient
        private set
    lateinit var deviceInfoProvider: DeviceInfoProvider
        private set
    /**
     * Must be assigned before createRemoteDebugLog runs, because the remote logger is handed this
     * repository directly.
     */
    lateinit var eventRepository: EventRepository
        private set
    lateinit var configApiClient: ConfigApiClient
        private set
    /**
     * Assigned only during ads setup, which is why createRemoteDebugLog checks isInitialized on it
     * before asking for the holdout state.
     */
    lateinit var configRepository: ConfigRepository
        private set
    /**
     * Null until ads are initialized, and stays null for as long as the SDK runs in analytics-only
     * mode.
     */
    var mediationType: GarsavanMediationInfo.GarsavanMediationType? = null
        private set
    /**
     * Set only at the very end of a first init that did not throw; if any earlier step throws, the
     * next init call runs the whole sequence again.
     */
    private var isInitialized = false
    /**
     * Set after initializeAdsComponents returns, so a throwing ad setup leaves it false and a
     * later init with mediation info tries again.
     */
    private var isAdsInitialized = false

    /**
     * Either the shared lazy applovinInitializer or a new LevelPlay initializer, chosen by
     * mediation type in initializeAdsComponents.
     */
    lateinit var mediationInitializer: MediationInitializer
        private set
    /**
     * Both loaders send their events through eventRepository and read the ad network country from
     * mediationInitializer on each call.
     */
    lateinit var interstitialAdLoader: FullscreenAdLoader
        private set
    lateinit var rewardedAdLoader: FullscreenAdLoader
        private set
    /**
     * Resolved once in the first init; it is also passed to ConfigApiClient and is the first input
     * of the ingest host list.
     */
    lateinit var baseEndpoint: String
        private set
    lateinit var ingestHosts: List<IngestHost>
        private set
    lateinit var fullscreenAdapter: FullscreenAdapter
        private set

    /** Storage for the ad request history; falls back to in-memory storage if SharedPreferences init fails. */
    private val adRequestHistoryStorage: LocalStorage by lazy {
        // The first access happens in initializeAdsComponents, after context is set; a separate
        // file name keeps ad history out of the main store, and a constructor failure falls back
        // to memory instead of aborting ads setup.
        try {
            LocalStorageImpl(context = context, fileName = "garsavan_ad_request_history")
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Ad request history DataStore init failed, falling back to in-memory storage", e)
            InMemoryLocalStorage()
        }
    }
    /**
     * Built from the application context; the config repository, floor model device facts and
     * continuous loading strategy read its online state and connection type.
     */
    lateinit var connectivityMonitor: ConnectivityMonitor
        private set

    /** Time from SDK init start to completion, if measured. */
    @Volatile
    var garsavanInitLatencyMs: Long? = null

    /**
     * Created on first access and does not depend on init having run.
     */
    val testUserChecker: TestUserChecker by lazy { TestUserChecker() }

    // ============================================================
    // On-Device Floor Model Strategy
    // ============================================================
    /** LiteRT runtime facade, backed by Play Services LiteRT. */
    val onDeviceModelRuntime: OnDeviceModelRuntime by lazy { OnDeviceModelRuntime(PlayServicesLiteRt(context)) }

    /** Loads a downloaded floor model into a ready classifier. */
    internal val floorModelLoader: FloorModelLoader by lazy {
        // Creating the loader forces onDeviceModelRuntime, which reads context, so first touching
        // it before init throws.
        FloorModelLoader(onDeviceModelRuntime)
    }

    // ============================================================
    // Core Dependencies
    // ============================================================

    /**
     * Coroutine scope for SDK network operations on the IO dispatcher.
     * Uses SupervisorJob so one failure doesn't cancel other operations.
     */
    val sdkScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    /**
     * Coroutine scope for ad operations.
     * Separate from [sdkScope] so ad processing is isolated from analytics.
     */
    val adsScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    /**
     * Tracks application foreground/background state.
     * Lazily created on first access.
     */
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        // Observes the whole process lifecycle rather than one Activity; it is first created when
        // init builds EventsApiClient and runs its work in sdkScope.
        ApplicationLifecycleObserver(
            externalScope = sdkScope,
            processLifecycle = ProcessLifecycleOwner.get().lifecycle
        )
    }

    /**
     * Provides current time as epoch milliseconds.
     */
    val timeProvider: TimeProvider by lazy { SystemTimeProvider() }

    /**
     * Generates unique IDs for ad instances and optional event tracking.
     */
    val uniqueIdGenerator: UniqueIdGenerator by lazy { UniqueIdGenerator() }

    /**
     * Holds consent/opt-out settings.
     */
    val privacySettings: PrivacySettings by lazy { PrivacySettings() }

    /** Cached from GarsavanInitConfig for getInternalUserId(). */
    private var storedConfig: GarsavanInitConfig? = null

    /**
     * Unity SDK version when running under Unity; null for the native SDK.
     * Set once during init.
     */
    private var unitySdkVersion: String? = null

    /**
     * The most recent [Activity] observed as resumed for the host app.
     * Held by [WeakReference] so the SDK never keeps a destroyed Activity alive.
     */
    private var trackedActivityRef: WeakReference<Activity>? = null

    /**
     * Activity lifecycle callbacks that keep [trackedActivityRef] in sync with
     * the host application's foreground Activity. Registered during init; the
     * callbacks object is removed first to avoid double registration.
     */
    private val foregroundActivityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            // Each resume replaces the reference, so the last resumed Activity wins: with A
            // resumed and then B resumed, the provider returns B.
            trackedActivityRef = WeakReference(activity)
        }
        override fun onActivityPaused(activity: Activity) {
            // Drop only if the paused activity is the one we're tracking — never
            // null out on an unrelated pause (e.g. an overlay activity) so the
            // next AppLovin call still has a usable foreground Activity.
            if (trackedActivityRef?.get() === activity) {
                // From here on the default provider returns null until another Activity resumes.
                trackedActivityRef = null
            }
        }
        // The remaining callbacks are required by the interface but do nothing; a destroyed
        // Activity is released through the WeakReference rather than here.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Supplies the current foreground Activity. When unset at init, it is
     * wired to the tracked Activity.
     */
    var currentActivityProvider: (() -> Activity?)? = null

    /**
     * Android system property that is consulted only for users not picked by sampling;
     * Boolean.parseBoolean treats only a case-insensitive "true" as set, so an unset or any other
     * value leaves it off.
     */
    private const val PROPERTY_REMOTE_DEBUG_LOG_FORCE = "debug.garsavan.remote_log_force"

    /**
     * Percent of users, sampled consistently by user ID, that get remote debug logging.
     */
    private const val REMOTE_DEBUG_SAMPLE_PERCENT = 1

    /**
     * Creates the remote debug logger used for the lifetime of this init, or
     * [RemoteDebugLog.Noop] when the user is not sampled and the force
     * system property is unset.
     */
    private fun createRemoteDebugLog(appId: String, userId: String): RemoteDebugLog = try {
        // With the constant at 1, isSampled receives 1.0, the percentage described on the
        // constant.
        val sampled = UserSampler.isSampled(userId, REMOTE_DEBUG_SAMPLE_PERCENT.toDouble())
        // The && short-circuits, so the system property is read and the forced warning is logged
        // only when the user was not sampled; for a sampled user forcedByProperty is false.
        val forcedByProperty = !sampled && java.lang.Boolean.parseBoolean(
            AndroidHandler.getAndroidSystemProperty(PROPERTY_REMOTE_DEBUG_LOG_FORCE)
        )
        if (forcedByProperty) {
            GarsavanLogger.warn(TAG, "remoteDebugLog forced via $PROPERTY_REMOTE_DEBUG_LOG_FORCE")
        }
        // Example: sampled true gives the real logger; sampled false with the property "true"
        // gives the real logger plus a warning; both false gives Noop.
        if (sampled || forcedByProperty) {
            // The environment resolved from the app ID supplies the dataset and token given to the
            // log client, and they are used as returned.
            val axiomEnvironment = ProdOrDevEnvironment.resolve(appId)
            // isHoldout answers null in analytics-only mode, where configRepository is never
            // assigned, and it reads the repository at call time once ads are set up.
            RemoteDebugLogImpl(
                scope = sdkScope,
                logClient = AxiomDebugLogClient(
                    "https://eu-central-1.aws.edge.axiom.co",
                    axiomEnvironment.axiomDataset,
                    axiomEnvironment.axiomToken,
                ),
                eventRepository = eventRepository,
                appId = appId,
                userId = userId,
                sdkVersion = "2.6.0",
                isHoldout = { if (::configRepository.isInitialized) configRepository.isHoldout() else null },
                timeProvider = { timeProvider.currentTimeMillis() },
            )
        } else {
            RemoteDebugLog.Noop
        }
    } catch (e: Exception) {
        // Any Exception from sampling, the property read or construction is logged and downgraded
        // to Noop, so such a failure does not stop init.
        GarsavanLogger.warn(TAG, "remoteDebugLog init failed; using Noop", e)
        RemoteDebugLog.Noop
    }

    /**
     * Initializes the SDK. Repeated calls keep the original config; a later
     * call with [mediationInfo] upgrades analytics-only mode to full mode.
     */
    @Synchronized
    fun init(
        context: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        unitySdkVersion: String? = null,
    ) {
        // A second call never rebuilds the core services; the most it does is add the ad stack.
        if (isInitialized) {
            // Re-init is not supported — config and internal_user_id are
            // captured by dependencies and never refreshed.
            if (storedConfig != config) {
                // The comparison uses GarsavanInitConfig.equals; the new config is ignored whether
                // or not it differs.
                GarsavanLogger.error(TAG, "init called with a different GarsavanInitConfig than the original; keeping the original config")
            }

            // The upgrade reuses storedConfig rather than the config passed now, so the ad stack
            // gets the same keys and user ID as analytics.
            if (mediationInfo != null && !isAdsInitialized && storedConfig != null) {
                GarsavanLogger.info(TAG, "Upgrading from analytics-only to full mode with ads")
                initializeAdsComponents(storedConfig!!, mediationInfo)
                isAdsInitialized = true
            }
            return
        }
        // Stored before any other step, so getInternalUserId answers even if a later step throws.
        storedConfig = config
        this.unitySdkVersion = unitySdkVersion
        if (unitySdkVersion != null) {
            GarsavanLogger.info(TAG, "Garsavan SDK: native v2.6.0, unity v$unitySdkVersion")
        } else {
            GarsavanLogger.info(TAG, "Garsavan SDK: v2.6.0")
        }
        this.context = context.applicationContext
        // The lambda gives resolveEndpoint the production endpoint derived from the app ID,
        // alongside config.parameters.
        baseEndpoint = CustomDomain.resolveEndpoint(config.parameters) {
            ProdOrDevEnvironment.PROD.provide(config.appId)
        }
        // The resolved endpoint is combined with two fixed gateway hosts into the host list handed
        // to EventsApiClient.
        ingestHosts = IngestHostSelector.hostsFor(
            baseEndpoint,
            "https://api-gateway.sdk-vendor.example",
            "https://relay.sdk-vendor.example",
        )

        // Start foreground tracker. Unregister first so callbacks never fire twice.
        try {
            // If the application context is not an Application, no tracker is registered and
            // currentActivityProvider keeps whatever value it already had.
            val app = context.applicationContext as? Application
            if (app != null) {
                // Unregistering a callback that was never added does nothing, and this block runs
                // again when an earlier init threw before isInitialized was set.
                app.unregisterActivityLifecycleCallbacks(foregroundActivityTracker)
                app.registerActivityLifecycleCallbacks(foregroundActivityTracker)
                // Seed the tracked Activity if init happens from an Activity context.
                if (context is Activity) {
                    // Covers the case where the Activity resumed before the callbacks were
                    // registered, so it would otherwise not be seen until its next resume.
                    trackedActivityRef = WeakReference(context)
                }
                // Only wire the default provider when the host hasn't set one.
                if (currentActivityProvider == null) {
                    // The default provider reads the weak reference on each call, so it returns
                    // null after the tracked Activity pauses or is collected.
                    currentActivityProvider = { trackedActivityRef?.get() }
                }
            }
        } catch (e: Throwable) {
            // Catches Throwable so that a registration failure only loses foreground tracking;
            // AppLovin calls then get whatever currentActivityProvider returns.
            GarsavanLogger.warn(TAG, "Failed to register ActivityLifecycleCallbacks: ${e.message}", e)
        }

        // Create network monitor for gating ad content requests on connectivity
        connectivityMonitor = ConnectivityMonitor(this.context)

        // Create storage — use SharedPreferences, fall back to in-memory if its init fails
        storage = try {
            LocalStorageImpl(context = context)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "DataStore init failed, falling back to in-memory storage", e)
            InMemoryLocalStorage()
        }
        // If SessionManager throws on the shared storage, it gets a fresh in-memory storage of its
        // own, while sessionImpressions below still uses the shared storage.
        sessionManager = try {
            SessionManager(storage, timeProvider)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "SessionManager init failed, falling back to defaults", e)
            SessionManager(InMemoryLocalStorage(), timeProvider)
        }
        // Takes sessionManager as a constructor argument, so it must come after the session
        // manager is assigned.
        sessionImpressions = SessionImpressions(storage = storage, sessionManager = sessionManager, timeProvider = timeProvider)

        // Create events API client
        eventsApiClient = EventsApiClient(
            scope = sdkScope,
            apiKey = config.apiKey,
            hosts = ingestHosts,
            timeProvider = timeProvider,
            lifecycleObserver = applicationLifecycleObserver,
            storage = storage,
            connectivityMonitor = connectivityMonitor,
            appId = config.appId,
            sdkVersion = "2.6.0",
            internalUserId = config.internalUserId,
            remoteLog = { remoteDebugLog },
        )

        // Create device info provider with caching
        val baseGaidProvider = DefaultGaidProvider(context)
        // Wraps the default GAID lookup in a cache whose work runs in sdkScope.
        val cachedGaidProvider = CachedGaidProvider(baseGaidProvider, sdkScope)
        // Gets the raw context passed to init and the Unity version; EventRepository later uses it
        // as its attributesProvider.
        deviceInfoProvider = DeviceInfoProvider(
            appContext = context,
            sessionManager = sessionManager,
            cachedGaidProvider = cachedGaidProvider,
            unitySdkVersion = unitySdkVersion,
        )

        // Create event repository
        eventRepository = EventRepository(
            apiClient = eventsApiClient,
            appId = config.appId,
            timeProvider = timeProvider,
            internalUserId = config.internalUserId,
            sdkVersion = "2.6.0",
            attributesProvider = deviceInfoProvider,
            uniqueIdGenerator = uniqueIdGenerator,
            // Whether the user is in the smart floors holdout group; null before smart floors exist.
            isHoldout = {
                GarsavanSdk.smartFloors?.let { it.userGroup == GarsavanUserGroup.HOLDOUT }
            },
        )

        // The remote debug log needs the event repository, so it is created after it.
        remoteDebugLog = createRemoteDebugLog(config.appId, config.internalUserId)
        // Surface a previously-recorded ANDROID_ID read failure (GarsavanInitConfig read it before remoteDebugLog existed).
        if (GarsavanInitConfig.androidIdUnavailable) {
            // The flag is cleared before the warning is sent, so the same failure is reported once
            // even if init runs again.
            GarsavanInitConfig.androidIdUnavailable = false
            remoteDebugLog.warn("android_id_unavailable", "ANDROID_ID unreadable; generated userId fell back to a random UUID")
        }

        // Create analytics implementation
        analytics = AnalyticsImpl(
            scope = sdkScope,
            eventRepository = eventRepository,
        )

        // If no mediation info, analytics-only mode
        if (mediationInfo == null) {
            // The ad-related lateinit fields stay unassigned here, and mediationType stays null,
            // until an upgrade call arrives.
            isInitialized = true
            return
        }

        // Full initialization with ads
        initializeAdsComponents(config, mediationInfo)
        isAdsInitialized = true

        // Marked last, so a throw anywhere above leaves the container uninitialized and lets a
        // later call start over.
        isInitialized = true
    }

    /**
     * Builds the ad stack in dependency order: config client and cache, consent and history,
     * config repository, reporters, AppLovin functions, mediation initializer, instance manager,
     * floor model pieces, loading strategy, adapter, loaders and finally garsavanAds. It reads
     * storage, sessionManager, deviceInfoProvider, eventRepository and baseEndpoint, so it runs
     * only after the core part of init has completed.
     */
    private fun initializeAdsComponents(config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo) {
        // Set first, so it holds the chosen type even if a later step throws.
        mediationType = mediationInfo.mediationType

        // Passed as a plain string to both ad loaders.
        val mediatorName = mediationInfo.mediationType.mediatorName

        // Create config API client for mediation and ad config calls
        configApiClient = ConfigApiClient(
            apiKey = config.apiKey,
            appId = config.appId,
            baseEndpoint = baseEndpoint,
            logProvider = { remoteDebugLog },
        )

        // Initialize config cache
        val configCache = ConfigCache(
            storage = storage,
            timeProvider = timeProvider,
            internalUserId = config.internalUserId,
        )

        // Consent snapshot supplier shared by the ad components.
        val consentSnapshot = ConsentSnapshotProvider(context)::snapshot

        // Creates adRequestHistoryStorage on first use; this one history instance feeds the config
        // repository, the instance manager, the floor model inputs and garsavanAds.
        val adRequestHistory = AdRequestHistory(
            storage = adRequestHistoryStorage,
            scope = adsScope,
            timeProvider = timeProvider,
            internalUserId = config.internalUserId,
            logProvider = { remoteDebugLog },
            sessionSource = sessionManager,
        )

        // Filled once the load strategy selector is created below; the config
        // repository callbacks read it lazily.
        var selectorRef: LoadStrategySelector? = null

        // Built before the selector, which itself needs this repository, so admission and
        // runningHint go through selectorRef: until it is set, admission just calls apply() and
        // returns an empty list, and runningHint gives null. adNetworkCountry and onAdUnitIds read
        // the lateinit mediationInitializer at call time; it is assigned further down, so an
        // earlier call would throw UninitializedPropertyAccessException. Each onAdUnitIds callback
        // starts a new initialize coroutine in sdkScope undispatched, so the units are handed over
        // before the config attempt that delivered them returns.
        configRepository = ConfigRepositoryImpl(
            configApiClient = configApiClient,
            cache = configCache,
            mediationType = mediationInfo.mediationType,
            internalUserId = config.internalUserId,
            sdkVersion = "2.6.0",
            unitySdkVersion = unitySdkVersion,
            timeZone = TimeZone.getDefault(),
            locale = Locale.getDefault(),
            timeProvider = timeProvider,
            deviceInfoProvider = deviceInfoProvider,
            isOnline = { connectivityMonitor.isOnline },
            connectionType = { connectivityMonitor.connectionType },
            initLatencyMs = { garsavanInitLatencyMs },
            consentSnapshot = consentSnapshot,
            sessionSource = sessionManager,
            historyCallback = adRequestHistory::currentUserRecords,
            adNetworkCountry = { mediationInitializer.countryCode },
            uniqueIdGenerator = { uniqueIdGenerator() },
            logProvider = { remoteDebugLog },
            // Admit through the selector when it exists; otherwise apply directly.
            smartFloorStrategyAdmit = { strategy, apply ->
                selectorRef?.admitStrategy(strategy, apply) ?: run { apply(); emptyList() }
            },
            onAdUnitIds = { adUnitIds -> sdkScope.launch(start = CoroutineStart.UNDISPATCHED) { mediationInitializer.initialize(adUnitIds) } },
            runningHint = { selectorRef?.runningStrategy },
        )

        // Reports ad reviews with the current holdout state, init outcome and country.
        val appLovinAdReviewReporter = AppLovinAdReviewReporter(
            eventRepository = eventRepository,
            scope = adsScope,
            isHoldout = { configRepository.isHoldout() },
            initOutcome = { configRepository.initOutcome },
            adNetworkCountry = { mediationInitializer.countryCode },
        )
        // Only MAX mediation gets an expiration reporter.
        val appLovinExpirationReporter: AppLovinExpirationReporter? =
            if (mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
                // Under LevelPlay this stays null, and both the instance manager and garsavanAds
                // receive null for it.
                AppLovinExpirationReporter { configRepository.isHoldout() }
            } else null

        // Only MAX mediation holds loads for holdout users.
        val heldHoldoutLoads: HeldHoldoutLoads? =
            if (mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
                // Reads the holdout flag from configRepository at each check rather than capturing
                // it once.
                HeldHoldoutLoads { configRepository.isHoldout() }
            } else null

        // The Activity comes from currentActivityProvider at each call, so a provider that the
        // host sets after init is also used.
        applovinFunctions = ApplovinFunctions(
            context = context,
            applovinSdkProvider = applovinSdkProvider,
            mediationInfo = mediationInfo,
            currentActivity = { currentActivityProvider?.invoke() },
            reporter = appLovinAdReviewReporter
        )

        // The when covers both enum values, so each mediation type gets an initializer; MAX reuses
        // the lazy applovinInitializer, the same instance that backToBackEnabled queries below.
        mediationInitializer = when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> applovinInitializer
            // The LevelPlay initializer gets the device country at call time, or an empty string
            // when the country is null.
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayInitializer(
                    context = context,
                    country = { deviceInfoProvider.getCountry().orEmpty() },
                    remoteLog = { remoteDebugLog },
                )
        }

        // Create ad instance manager with mediation adapter and dependencies
        val adInstanceManager = AdInstanceManagerImpl(
            mediationType = mediationInfo.mediationType,
            context = context,
            uniqueIdGenerator = uniqueIdGenerator,
            onCountryReceived = { country ->
                mediationInitializer.updateCountryCode(country)
            },
            configRepository = configRepository,
            reviewReporter = appLovinAdReviewReporter,
            expirationReporter = appLovinExpirationReporter,
            heldHoldoutLoads = heldHoldoutLoads,
            consentSnapshotProvider = consentSnapshot,
            remoteDebugLog = { remoteDebugLog },
            isBackToBackEnabled = { adUnitId -> applovinInitializer.isBackToBackEnabled(adUnitId) },
            adRequestHistory = adRequestHistory,
        )

        // --- On-Device Floor Model Strategy ---
        // App-private slot for the downloaded floor classifier.
        val modelSource = FloorModelSource(
            store = DownloadedModelStore(
                root = DownloadedModelStore.defaultRoot(context),
                downloader = ModelApiClient(config.apiKey, config.appId),
            ),
            loader = { model, extras -> floorModelLoader.load(model, extras) },
            scope = adsScope,
        )

        // Config conflicts and ad unit flags come from the instance manager; delay is passed in as
        // a lambda, so the selector's waiting goes through an injected function.
        val loadStrategySelector = LoadStrategySelector(
            scope = adsScope,
            configRepository = configRepository,
            modelSource = modelSource,
            sessionSource = sessionManager,
            adUnitConfigConflictsProvider = adInstanceManager::adUnitConfigConflicts,
            adUnitFlagsProvider = { f, u -> adInstanceManager.adUnitFlags(f, u) },
            remoteLog = { remoteDebugLog },
            delay = { delay(it) },
        )
        // From this point on, the config repository's admission and running-hint callbacks reach
        // this selector.
        selectorRef = loadStrategySelector

        // Each build gathers fresh history, available history record IDs, session data and device facts;
        // the device facts lambda reads garsavanInitLatencyMs and the country at that moment.
        val floorModelInputBuilder = FloorModelInputBuilder(
            history = { adRequestHistory.currentUserRecords() },
            availableRecordIds = { adInstanceManager.availableHistoryRecordIds() },
            sessions = sessionManager,
            impressions = sessionImpressions,
            device = {
                FloorModelDeviceFacts.read(
                    deviceInfoProvider, connectivityMonitor, mediationInitializer,
                    configRepository, garsavanInitLatencyMs,
                )
            },
            timeProvider = timeProvider,
        )

        // Its floor model decider builds inputs through floorModelInputBuilder and logs inferences
        // only for users that isSampled picks by internal user ID and the given sample rate (0 to 1).
        val continuousStrategy = ContinuousLoadingStrategy(
            scope = adsScope,
            adInstanceManager = adInstanceManager,
            configRepository = configRepository,
            connectivityMonitor = connectivityMonitor,
            strategyResolver = loadStrategySelector,
            floorDecider = FloorModelDecider(
                floorModelInputBuilder::build,
                inferenceLog = ModelInferenceLog(
                    scope = adsScope,
                    isSampled = { rate -> UserSampler.isSampled(config.internalUserId, rate * 100) },
                    emit = { eventRepository.track("model_inference", it.toEventProperties()) },
                ),
            ),
        )

        // The single adapter is shared by both ad loaders and by garsavanAds.
        fullscreenAdapter = FullscreenAdapterImpl(
            configRepository = configRepository,
            adInstanceManager = adInstanceManager,
            loadingStrategy = continuousStrategy,
        )

        // Create ad loaders
        interstitialAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            fullscreenAdapter = fullscreenAdapter,
            mediationFormat = GarsavanAdFormatType.INTER,
            adNetworkCountry = { mediationInitializer.countryCode },
            mediatorName = mediatorName,
            configProvider = configRepository,
            consentSnapshot = consentSnapshot,
        )

        // Identical to the interstitial loader except that it uses the REWARD format.
        rewardedAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            fullscreenAdapter = fullscreenAdapter,
            mediationFormat = GarsavanAdFormatType.REWARD,
            adNetworkCountry = { mediationInitializer.countryCode },
            mediatorName = mediatorName,
            configProvider = configRepository,
            consentSnapshot = consentSnapshot,
        )

        // Create ads implementation
        garsavanAds = GarsavanAdsImpl(
            context = context,
            Max = applovinFunctions,
            scope = adsScope,
            eventRepository = eventRepository,
            mediationInitializer = mediationInitializer,
            fullscreenAdapter = fullscreenAdapter,
            interstitialAdLoader = interstitialAdLoader,
            rewardedAdLoader = rewardedAdLoader,
            uniqueIdGenerator = uniqueIdGenerator,
            configRepository = configRepository,
            mediationInfo = mediationInfo,
            reviewReporter = appLovinAdReviewReporter,
            expirationReporter = appLovinExpirationReporter,
            heldHoldoutLoads = heldHoldoutLoads,
            consentSnapshotProvider = consentSnapshot,
            adRequestHistory = adRequestHistory,
            sessionImpressions = sessionImpressions,
        )
    }

    /**
     * Null until the first init stores a config, and never cleared after that.
     */
    fun getInternalUserId(): String? = storedConfig?.internalUserId

    /**
     * Provides the AppLovin SDK instance for the application context.
     */
    private val applovinSdkProvider: () -> AppLovinSdk =
        { AppLovinSdk.getInstance(context) }

    /**
     * AppLovin mediation initializer, created on first access.
     */
    val applovinInitializer: ApplovinInitializer by lazy {
        // Both the SDK provider and the context lambda are evaluated only when the initializer
        // uses them; as a lazy value it is created when MAX is selected, or the first time
        // backToBackEnabled is asked, which can also happen under LevelPlay.
        ApplovinInitializer(applovinSdkProvider) { context }
    }
}
