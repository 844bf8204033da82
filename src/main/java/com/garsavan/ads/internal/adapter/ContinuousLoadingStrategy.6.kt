/*
 * Keeps ads loaded per ad format, with one fallback slot and a list of high-CPM slots tracked in a
 * FormatState for each format. forwardLoad stamps a FullscreenAd with this request's floor,
 * inference stamp, sibling unit ids and slot, then hands it to the AdInstanceManager. Only a fill
 * comes back as a LoadedAd, which records the ad's invalidation count at request time.
 * parkWhileLoaded then holds that slot until another ad is shown while this one is no longer valid
 * and ready, or until this ad is invalidated. The companion derives the timeouts and builds each
 * format's ad unit slots from the in-session config or the publisher's unit id.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.strategy.InSessionFormat
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.ondevice.strategy.FloorDecider
import com.garsavan.internal.ondevice.strategy.InferenceStamp
import com.garsavan.internal.ondevice.strategy.LoadStrategyResolver
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
    private val strategyResolver: LoadStrategyResolver,
    private val floorDecider: FloorDecider,
    private val decideTimeout: Duration,
) : LoadingStrategy {

    /**
     * Holds one FormatState per format. forwardLoad reads it to list the units already held for
     * the same format, and a format with no entry counts as holding nothing.
     */
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

    /** Hands [ad] to the AdInstanceManager and returns it as loaded when it fills. */
    private suspend fun forwardLoad(
        ad: FullscreenAd,
        invalidationBaseline: Int,
        bidFloor: Double,
        overrideBidFloor: Double?,
        inferenceStamp: InferenceStamp?,
        requestSlot: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String?,
        requestId: String?,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?, Int) -> Unit,
    ): LoadedAd? {
        // All stamps are set on the ad before startLoadingAd is called, so the load it starts
        // carries this request's values.
        ad.updateBidFloor(bidFloor = bidFloor, overrideBidFloor = overrideBidFloor)
        ad.inferenceStamp = inferenceStamp
        // For example, if the held ads are on units A, B and A and A is requested, the list
        // becomes [B].
        ad.loadedAdUnitIds = loadedIds(
            formatStates[adFormatType]?.loadedAds().orEmpty(),
            ad.adUnitId,
        )
        ad.requestSlot = requestSlot
        // The tracking callback is wrapped so that each call it receives is forwarded with this
        // request's slot as the extra last argument.
        val outcome = adInstanceManager.startLoadingAd(
            adFormatType = adFormatType,
            baseFormatType = adFormatType,
            ad = ad,
            isPrimary = false,
            adLoadId = adLoadId,
            requestId = requestId,
            trackAdSequentialCall = { loadedAd, type, attempt, fail ->
                trackAdSequentialCall(loadedAd, type, attempt, fail, requestSlot)
            },
        )
        // Only Filled yields a LoadedAd. NoFill and Ignored both give null, so the caller cannot
        // tell them apart here.
        return when (outcome) {
            LoadOutcome.Filled -> LoadedAd(ad, invalidationBaseline)
            LoadOutcome.NoFill,
            LoadOutcome.Ignored,
            -> null
        }
    }

    /** The distinct ad unit ids of [loaded], without [requestedAdUnitId]. */
    private fun loadedIds(loaded: List<FullscreenAd>, requestedAdUnitId: String): List<String> =
        loaded.map { it.adUnitId }.distinct() - requestedAdUnitId

    /**
     * Holds the slot until [loadedAd] is shown or invalidated. Another ad showing in between
     * does not release it while it is still valid and ready, so the wait re-arms.
     */
    private suspend fun parkWhileLoaded(loadedAd: LoadedAd, showSignal: ShowSignal) {
        awaitAdShownOrInvalidated(loadedAd, showSignal)
        // The loop ends once the count moves off the baseline or the ad stops being ready. For
        // example, with baseline 3 and a count still at 3 on a ready ad, the wait re-arms.
        while (
            loadedAd.ad.invalidationCount.value == loadedAd.invalidationBaseline &&
            loadedAd.ad.isReady
        ) {
            GarsavanLogger.info(
                "ContinuousLoadingStrategy",
                "${loadedAd.ad.adUnitId} still loaded after another ad's show, keeping its slot",
            )
            awaitAdShownOrInvalidated(loadedAd, showSignal)
        }
    }

    /**
     * Waits until an ad other than [loadedAd] is shown or [loadedAd] is invalidated, whichever
     * comes first.
     */
    private suspend fun awaitAdShownOrInvalidated(loadedAd: LoadedAd, showSignal: ShowSignal) = coroutineScope {
        // Identity comparison means a show of this same ad never counts as another ad being shown.
        val otherAdShown = async {
            showSignal.shown.first { it !== loadedAd.ad }
        }
        val ownAdInvalidated = async {
            // This completes as soon as the count differs from the baseline captured when the ad
            // filled.
            loadedAd.ad.invalidationCount.first { it != loadedAd.invalidationBaseline }
        }
        select {
            otherAdShown.onAwait {
                GarsavanLogger.info("ContinuousLoadingStrategy", "${loadedAd.ad.adUnitId} freed, another ad was shown")
            }
            ownAdInvalidated.onAwait {
                GarsavanLogger.info("ContinuousLoadingStrategy", "${loadedAd.ad.adUnitId} no longer loaded, retrying its slot")
            }
        }
        // Cancelling both children is required because coroutineScope waits for all its children,
        // so the losing waiter would otherwise keep this call suspended.
        otherAdShown.cancel()
        ownAdInvalidated.cancel()
        // the result is intentionally unused: the race only tells us which event came first.
        Unit
    }

    /** A loaded ad held in a high-CPM slot, with the number of shows seen. */
    private data class HeldAd(val loadedAd: LoadedAd, val showsSeen: Int) {
        val ad: FullscreenAd get() = loadedAd.ad

        /**
         * For example, a baseline of 2 and a current count of 3 means the ad was invalidated after
         * it filled.
         */
        val invalidated: Boolean
            get() = ad.invalidationCount.value != loadedAd.invalidationBaseline
    }

    /** The load state of one ad format. */
    private class FormatState(
        val adLoadIdRef: AtomicReference<String?>,
        val fallbackJob: Job,
        val highCpmJob: Job,
        private val onLoadedSetChanged: () -> Unit,
    ) {
        /** The held fallback ad; setting a different ad reports a change of the loaded set. */
        @Volatile var loadedFallbackAd: FullscreenAd? = null
            set(value) {
                // Reassigning the same instance, or null over null, reports nothing.
                if (field === value) return
                field = value
                onLoadedSetChanged()
            }

        /** The held high-CPM ads; a change of the held ads reports a change of the loaded set. */
        @Volatile var highCpmSlots: List<HeldAd> = emptyList()
            set(value) {
                // Ads are compared by identity in order. Reordering the same ads counts as a
                // change, but replacing a HeldAd only to bump showsSeen does not.
                val changed = value.size != field.size ||
                    value.indices.any { value[it].ad !== field[it].ad }
                field = value
                if (changed) onLoadedSetChanged()
            }

        val slotEvents = MutableStateFlow(0)

        /** Whether the fallback has answered. */
        val fallbackAnswered = MutableStateFlow(false)

        /** The show signal of the fallback ad. */
        val fallbackShowSignal = ShowSignal()

        /** Every ad this format currently holds, without duplicates. */
        fun loadedAds(): List<FullscreenAd> = buildList {
            // The fallback comes first, then high-CPM ads, and duplicates are dropped by identity.
            // A fallback instance also held in a high-CPM slot therefore appears once.
            listOfNotNull(loadedFallbackAd).forEach { ad ->
                if (none { it === ad }) add(ad)
            }
            highCpmSlots.forEach { slot -> if (none { it === slot.ad }) add(slot.ad) }
        }
    }

    companion object {
        /**
         * The sum of the backend and tag-selection budgets, plus three seconds.
         */
        val DECIDE_TIMEOUT: Duration =
            (AiDecideBudget.BACKEND_TIMEOUT_MS + Pacing.TAG_SELECTION_BUDGET_MS).milliseconds + 3.seconds

        /**
         * Three seconds over the backend budget alone, so it is shorter than DECIDE_TIMEOUT by the
         * tag-selection budget.
         */
        val FALLBACK_ANSWER_TIMEOUT: Duration = AiDecideBudget.BACKEND_TIMEOUT_MS.milliseconds + 3.seconds

        /**
         * The format's own fallback is used with enabled forced to true. Without one, an AdUnit is
         * built from the publisher id with true, and the fallback is null when both are absent.
         * With no format, there are no high-CPM units.
         */
        fun slotsFor(format: InSessionFormat?, publisherAdUnitId: String?): AdUnitSlots = AdUnitSlots(
            fallback = format?.fallback?.copy(enabled = true) ?: publisherAdUnitId?.let { AdUnit(it, true) },
            highCpm = format?.highCpmAdUnits.orEmpty(),
        )

        /** The fallback ad unit and the high-CPM ad units of one format. */
        internal data class AdUnitSlots(val fallback: AdUnit?, val highCpm: List<AdUnit>)
    }
}
