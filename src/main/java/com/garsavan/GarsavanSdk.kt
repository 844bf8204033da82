package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.launch

/**
 * The app's entry point. init without mediation info runs analytics only; a later init with it
 * adds ads, which start the mediation SDK once.
 */
object GarsavanSdk {
    private const val TAG = "GarsavanSdk"

    // The ads instance whose mediation SDK was started, so each one is started once.
    @Volatile
    private var startedAds: GarsavanAdsInternal? = null

    /** Starts the SDK. A failure is logged and leaves the SDK uninitialized; a later call retries. */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo? = null) =
        init(context, config, mediationInfo, unitySdkVersion = null)

    /** The Unity bridge passes its own SDK version here. */
    @Synchronized
    internal fun init(
        context: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        unitySdkVersion: String?,
    ) {
        try {
            DependencyContainer.init(context, config, mediationInfo, unitySdkVersion)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Garsavan SDK init failed: ${e.message}", e)
            return
        }
        if (mediationInfo == null) return
        val ads = adsOrNull() ?: return
        if (ads !== startedAds) {
            startedAds = ads
            // The user id is the one the container kept from the first init.
            val userId = DependencyContainer.getInternalUserId() ?: config.internalUserId
            // The first config attempt (fetch or cache) comes first, so loads after the mediation
            // SDK is up know the user's group, and MAX starts with the config's ad unit ids.
            DependencyContainer.adsScope.launch { ads.init(DependencyContainer.configRepository.initialize(), userId) }
        }
    }

    /** The ad API; throws IllegalStateException until init has run with mediation info. */
    @JvmStatic
    val ads: GarsavanAds
        get() = adsOrNull() ?: throw IllegalStateException(
            "Garsavan ads are not initialized: call GarsavanSdk.init(context, config, mediationInfo) " +
                "with a GarsavanMediationInfo before using GarsavanSdk.ads"
        )

    /** The analytics API; throws IllegalStateException until init has run. */
    @JvmStatic
    val analytics: GarsavanAnalytics
        get() = try {
            DependencyContainer.analytics
        } catch (e: UninitializedPropertyAccessException) {
            throw IllegalStateException("Garsavan SDK is not initialized: call GarsavanSdk.init first")
        }

    /** Smart floors exist once ads have started; null before, and in analytics-only mode. */
    internal val smartFloors: SmartFloors?
        get() = if (startedAds != null) SmartFloors else null

    internal object SmartFloors {
        val userGroup: GarsavanUserGroup
            get() = if (DependencyContainer.configRepository.isHoldout) GarsavanUserGroup.HOLDOUT
            else GarsavanUserGroup.TRIAL
    }

    private fun adsOrNull(): GarsavanAdsInternal? = try {
        DependencyContainer.garsavanAds
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
}
