/*
 * Places Garsavan banner or MREC ad views inside one transparent FrameLayout laid over the
 * activity's content, keyed by ad unit id. Most public calls hop to the UI thread through
 * onUiThread, which logs and swallows failures, so when they are called from another thread their
 * effects land later. createAdView builds or reuses a view, loads it, attaches it hidden, and
 * records whether it is placed by a named position or by dp coordinates; show, hide,
 * updateAdPosition, setWidth and destroy then act on that stored view. Per-ad-unit state is spread
 * over several maps that destroy clears together, and setters called before creation are buffered
 * until the view exists. The container's padding follows navigation-bar and display-cutout insets
 * and is refreshed on layout changes, loads, shows and repositioning.
 */
package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdSize

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * One instance handles one format, chosen by isMrec. The three providers default to the SDK's
 * current mediation type, the window's safe insets and a mediation-aware adaptive banner height,
 * and the internal constructor lets callers replace them. Each provider is called again at every
 * use rather than cached.
 */
internal class UnityBanners internal constructor(
    private val activity: Activity,
    private val isMrec: Boolean,
    private val mediationTypeProvider: () -> GarsavanMediationType? = { DependencyContainer.mediationType },
    private val safeInsetsProvider: () -> Rect = { defaultSafeInsets(activity) },
    private val adaptiveBannerHeightDpProvider: (widthDp: Int) -> Int = { widthDp ->
        adaptiveBannerHeightDp(activity, mediationTypeProvider(), widthDp)
    },
) {
    // Records which createAdView overload placed an ad unit. Each updateAdPosition overload
    // accepts only the matching mode and logs a warning for the other.
    private enum class LayoutMode {
        POSITION,
        COORDS,
    }

    // Created lazily on first access, which is the addContentView call that init posts to the UI
    // thread. It starts GONE and becomes visible only when an ad view is attached.
    private val rootView by lazy {
        FrameLayout(activity).apply {
            visibility = View.GONE
            // Not clickable, so touches on the empty parts of this full-screen overlay are not
            // consumed by the container.
            isClickable = false
            clipToPadding = false

            // Only a real change of bounds triggers a refresh, for example after a rotation. The
            // insets are reapplied through post, so the padding is changed after the current
            // layout pass instead of during it.
            addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    view.post { applySafeInsetsToContainer() }
                }
            }
        }
    }

    // A concurrent map, because it is read both inside the UI-thread blocks and directly on the
    // caller's thread by getAdViewLayout. The other maps are touched only from UI-thread code.
    private val adsMap: MutableMap<String, GarsavanAdView> = ConcurrentHashMap()
    // Has an entry only for ad units that went through createLoadAndAttach; destroy and a failed
    // first creation remove it.
    private val layoutModeMap: MutableMap<String, LayoutMode> = mutableMapOf()

    // Ad units whose auto-refresh was turned off by the caller.
    private val disabledAutoRefreshAdUnitIds: MutableSet<String> = mutableSetOf()

    // Tracks the banner size (width x height in dp) most recently applied by setWidth
    // per ad unit, so repeated setWidth calls with an equal width are debounced.
    private val appliedBannerSizesDp: MutableMap<String, Pair<Int, Int>> = mutableMapOf()

    private val adFormatName: String = if (isMrec) "MREC" else "BANNER"

    // Setters called before the [GarsavanAdView] for an ad unit exists are buffered here
    // and applied once the view is created in [retrieveOrCreateAdView].
    private val extraParametersToSetAfterCreate: MutableMap<String, MutableMap<String, String?>> =
        mutableMapOf()
    // Values may be of any type and are handed to setLocalExtraParameterForKey unchanged once the
    // view exists.
    private val localExtraParametersToSetAfterCreate: MutableMap<String, MutableMap<String, Any?>> =
        mutableMapOf()
    // Keyed by ad unit. A stored null still counts as a buffered value, which is why
    // applyBufferedConfiguration checks for the key rather than the value.
    private val customDataToSetAfterCreate: MutableMap<String, String?> = mutableMapOf()

    // The overlay is added with MATCH_PARENT in both directions, so the gravity and margins of ad
    // views are measured against the whole content area, less the safe-inset padding.
    init {
        activity.runOnUiThread {
            activity.addContentView(rootView, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    // Runs block on the UI thread. Per Activity.runOnUiThread, it runs at once when already on
    // that thread and is posted otherwise, so the caller gets no result and sees no exception.
    // Exceptions and LinkageErrors are logged as internal errors with the operation name and ad
    // unit; other Errors are not caught.
    private fun onUiThread(
        operation: String,
        adUnitId: String,
        block: () -> Unit,
    ) {
        activity.runOnUiThread {
            try {
                block()
            } catch (e: Exception) {
                GarsavanLogger.error(
                    TAG,
                    "$operation failed for $adFormatName adUnitId: $adUnitId",
                    e,
                    isInternalError = true,
                )
            } catch (e: LinkageError) {
                GarsavanLogger.error(
                    TAG,
                    "$operation failed for $adFormatName adUnitId: $adUnitId",
                    e,
                    isInternalError = true,
                )
            }
        }
    }

    // Places the ad by a named screen position. The ad is loaded and attached but stays hidden
    // until show is called.
    fun createAdView(
        adUnitId: String,
        position: AdViewPosition,
        callback: GarsavanAdsAdViewCallback,
    ) {
        // Runs on the caller's thread, so a failure here reaches the caller directly instead of
        // being logged by onUiThread.
        requireAdsInitialized()
        onUiThread("createAdView", adUnitId) {
            GarsavanLogger.info(TAG, "createAdView called with position: $position")

            createLoadAndAttach(adUnitId, callback, LayoutMode.POSITION) { createLayoutParams(position) }
        }
    }

    // Places the ad at a top-left offset given in dp. Fractions are cut off later, when the params
    // are built.
    fun createAdView(
        adUnitId: String,
        xCoordinate: Double,
        yCoordinate: Double,
        callback: GarsavanAdsAdViewCallback,
    ) {
        requireAdsInitialized()
        onUiThread("createAdView", adUnitId) {
            GarsavanLogger.info(TAG, "createAdView called with coordinates: x=$xCoordinate, y=$yCoordinate")

            createLoadAndAttach(adUnitId, callback, LayoutMode.COORDS) {
                createLayoutParams(xCoordinate, yCoordinate)
            }
        }
    }

    // Reads GarsavanSdk.ads and discards the value, so whatever that getter does when the SDK is not
    // ready happens before any work is posted.
    private fun requireAdsInitialized() {
        GarsavanSdk.ads
    }

    // Runs inside an onUiThread block. If the ad unit already has a view, that view and its
    // original listener are reused; the callback passed here is used only when a new view is
    // built.
    private fun createLoadAndAttach(
        adUnitId: String,
        callback: GarsavanAdsAdViewCallback,
        layoutMode: LayoutMode,
        layoutParamsProvider: () -> FrameLayout.LayoutParams,
    ) {
        // Track if we're creating a new ad view so we can clean up on failure
        val isNewAdView = !adsMap.containsKey(adUnitId)
        // Creating the view also stores it in adsMap and applies any buffered parameters and
        // custom data before load is called.
        val adView = retrieveOrCreateAdView(adUnitId, callback)

        // Only views created by this call are rolled back on failure; a view that already existed
        // stays registered. The rethrown exception is then logged by onUiThread if it is an
        // Exception or LinkageError.
        try {
            layoutModeMap[adUnitId] = layoutMode
            adView.load()

            // Applies the caller's earlier stopAutoRefresh to the freshly loaded view, so a unit
            // that disabled refresh keeps it disabled after re-creation.
            if (adUnitId in disabledAutoRefreshAdUnitIds) {
                adView.stopAutoRefresh()
            }
            // The new layout params replace any size set by setWidth, so the stored size is
            // cleared. Otherwise a later setWidth with the same width would wrongly be skipped.
            appliedBannerSizesDp.remove(adUnitId)

            // attachAdView removes every other child of the container first, so only the most
            // recently attached ad unit is on screen. Other views stay in adsMap.
            attachAdView(adView, layoutParamsProvider())

            // Hide it by default
            adView.visibility = View.GONE
        } catch (e: Throwable) {
            // Clean up if we created a new ad view but failed to attach or load it
            if (isNewAdView) {
                // Removes the same entries that destroy removes for this unit, except the
                // auto-refresh and buffered-setter entries, which this call never set.
                adsMap.remove(adUnitId)
                layoutModeMap.remove(adUnitId)
                rootView.removeView(adView)
                // runCatching keeps a failure in destroy from hiding the original exception
                // rethrown below.
                runCatching { adView.destroy() }
            }

            // The exception is rethrown so that onUiThread logs the creation failure.
            throw e
        }
    }

    // Runs on the caller's thread, as does the parse below.
    fun updateAdPosition(
        adUnitId: String,
        position: String,
    ) {
        // Parsed before posting, so an unknown name throws IllegalStateException to the caller
        // instead of being logged on the UI thread.
        val adViewPosition = AdViewPosition.fromString(position)
        onUiThread("updateAdPosition", adUnitId) {
            val adView = adsMap[adUnitId]

            if (adView == null) {
                GarsavanLogger.warn(TAG, "updateAdPosition called but $adFormatName not found for adUnitId: $adUnitId")
                return@onUiThread
            }

            // A unit with no recorded mode also fails this check, and gets the same
            // coordinate-layout warning.
            if (layoutModeMap[adUnitId] != LayoutMode.POSITION) {
                GarsavanLogger.warn(
                    TAG,
                    "updateAdPosition(position) was called for adUnitId '$adUnitId', but this ad uses " +
                        "coordinate (x, y) layout. Use updateAdPosition(adUnitId, xCoordinate, yCoordinate) instead.",
                )
                return@onUiThread
            }

            val newLayoutParams = createLayoutParams(adViewPosition)
            val existingLayoutParams = adView.layoutParams as? FrameLayout.LayoutParams

            // Keeps only explicit pixel sizes, because MATCH_PARENT and WRAP_CONTENT are negative.
            // For example, a banner width of 960 px set by setWidth survives a move to TopLeft
            // instead of going back to MATCH_PARENT.
            existingLayoutParams?.let {
                if (it.width > 0) {
                    newLayoutParams.width = it.width
                }
                if (it.height > 0) {
                    newLayoutParams.height = it.height
                }
            }

            repositionOrAttach(adView, newLayoutParams)
            GarsavanLogger.info(TAG, "Updated $adFormatName position for adUnitId: $adUnitId to $position")
        }
    }

    // Coordinate counterpart of the position overload. It only moves an ad that was created with
    // coordinates.
    fun updateAdPosition(
        adUnitId: String,
        xCoordinate: Double,
        yCoordinate: Double,
    ) {
        onUiThread("updateAdPosition", adUnitId) {
            val adView = adsMap[adUnitId]

            if (adView == null) {
                GarsavanLogger.warn(TAG, "updateAdPosition called but $adFormatName not found for adUnitId: $adUnitId")
                return@onUiThread
            }

            if (layoutModeMap[adUnitId] != LayoutMode.COORDS) {
                GarsavanLogger.warn(
                    TAG,
                    "updateAdPosition(xCoordinate, yCoordinate) was called for adUnitId '$adUnitId', but this ad " +
                        "uses position layout. Use updateAdPosition(adUnitId, position) instead.",
                )
                return@onUiThread
            }

            // Margins from the new coordinates are kept, while a positive width or height already
            // on the view replaces the default ad-format size.
            val newLayoutParams = createLayoutParams(xCoordinate, yCoordinate)
            val existingLayoutParams = adView.layoutParams as? FrameLayout.LayoutParams

            existingLayoutParams?.let {
                if (it.width > 0) {
                    newLayoutParams.width = it.width
                }
                if (it.height > 0) {
                    newLayoutParams.height = it.height
                }
            }

            repositionOrAttach(adView, newLayoutParams)
            GarsavanLogger.info(TAG, "Updated $adFormatName position for adUnitId: $adUnitId to coords (x=$xCoordinate, y=$yCoordinate)")
        }
    }

    // Applies new layout params to a view already in the container. A view that was displaced by
    // attaching another unit is re-attached instead, which in turn detaches whichever unit was
    // showing.
    private fun repositionOrAttach(
        adView: GarsavanAdView,
        newLayoutParams: FrameLayout.LayoutParams,
    ) {
        // Insets are refreshed before the params are set, so the new position is measured against
        // current padding.
        if (adView.parent == rootView) {
            applySafeInsetsToContainer()
            adView.layoutParams = newLayoutParams
        } else {
            attachAdView(adView, newLayoutParams)
        }
    }

    // Returns the registered view or builds one for the current format. The SDK's callback is
    // wrapped so that every successful load also refreshes the container insets on the UI thread
    // before the caller is told.
    private fun retrieveOrCreateAdView(
        adUnitId: String,
        callback: GarsavanAdsAdViewCallback,
    ): GarsavanAdView =
        adsMap[adUnitId] ?: run {
            val adView =
                if (isMrec) {
                    GarsavanSdk.ads.createMrecAdView(adUnitId)
                } else {
                    GarsavanSdk.ads.createBannerAdView(adUnitId)
                }
            adView
                .apply {
                    setListener(
                        object : GarsavanAdsAdViewCallback {
                            override fun onAdLoadSuccess(garsavanAd: GarsavanAd) {
                                // This is posted rather than run inline when the SDK calls back
                                // off the UI thread, so the caller may be notified before the
                                // padding changes.
                                onUiThread("applySafeInsets", adUnitId) { applySafeInsetsToContainer() }
                                callback.onAdLoadSuccess(garsavanAd)
                            }

                            override fun onAdClicked(garsavanAd: GarsavanAd) {
                                callback.onAdClicked(garsavanAd)
                            }

                            override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) {
                                callback.onAdLoadFailed(garsavanAdError)
                            }

                            override fun onAdRevenuePaid(garsavanAd: GarsavanAd) {
                                callback.onAdRevenuePaid(garsavanAd)
                            }
                        },
                    )

                    // Transparent by default; setBackgroundColor can later change this for banners
                    // only.
                    setBackgroundColor(Color.TRANSPARENT)
                }.also {
                    adsMap[adUnitId] = it
                    // Buffered values are applied right after registration and before the first
                    // load in createLoadAndAttach.
                    applyBufferedConfiguration(adUnitId, it)
                }
        }

    // Each buffer entry is removed as it is applied, so buffered values reach the view once and do
    // not return after a later destroy and re-create.
    private fun applyBufferedConfiguration(
        adUnitId: String,
        adView: GarsavanAdView,
    ) {
        extraParametersToSetAfterCreate.remove(adUnitId)
            ?.forEach { (key, value) -> adView.setExtraParameterForKey(key, value) }
        localExtraParametersToSetAfterCreate.remove(adUnitId)
            ?.forEach { (key, value) -> adView.setLocalExtraParameterForKey(key, value) }
        // Checks for the key, not the value, so a buffered null is applied as an explicit null.
        if (adUnitId in customDataToSetAfterCreate) {
            adView.customData = customDataToSetAfterCreate.remove(adUnitId)
        }
    }

    // Sizes the view from the format and aligns it with gravity inside the padded container.
    // Banners take the full width and only use the computed height; MRECs get their fixed size
    // converted to pixels.
    private fun createLayoutParams(position: AdViewPosition): FrameLayout.LayoutParams {
        val (adFormatSizeWidth, adFormatSizeHeight) = getAdSizeDp()
        GarsavanLogger.info(TAG, "$adFormatName size: ${adFormatSizeWidth}x$adFormatSizeHeight dp")

        val adFormatWidthPx = if (isMrec) AppLovinSdkUtils.dpToPx(activity, adFormatSizeWidth) else MATCH_PARENT
        val adFormatHeightPx = AppLovinSdkUtils.dpToPx(activity, adFormatSizeHeight)

        return FrameLayout.LayoutParams(adFormatWidthPx, adFormatHeightPx).apply {
            gravity =
                when (position) {
                    AdViewPosition.TopLeft -> Gravity.TOP or Gravity.START
                    AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    AdViewPosition.TopRight -> Gravity.TOP or Gravity.END
                    AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.START
                    AdViewPosition.Centered -> Gravity.CENTER
                    AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.END
                    AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                    AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
                }
        }
    }

    // Always anchors the view at the top-left. The coordinates become margins after truncation to
    // whole dp, so x = 12.9 is placed as 12 dp converted to pixels. The size is in pixels for both
    // formats, including the banner's full screen width.
    private fun createLayoutParams(
        xCoordinate: Double,
        yCoordinate: Double,
    ): FrameLayout.LayoutParams {
        val (adFormatSizeWidth, adFormatSizeHeight) = getAdSizeDp()

        val adFormatWidthPx = AppLovinSdkUtils.dpToPx(activity, adFormatSizeWidth)
        val adFormatHeightPx = AppLovinSdkUtils.dpToPx(activity, adFormatSizeHeight)
        val xPx = AppLovinSdkUtils.dpToPx(activity, xCoordinate.toInt())
        val yPx = AppLovinSdkUtils.dpToPx(activity, yCoordinate.toInt())

        GarsavanLogger.info(
            TAG,
            "$adFormatName size (coords): $adFormatSizeWidth x $adFormatSizeHeight dp at ($xCoordinate, $yCoordinate) dp",
        )

        return FrameLayout
            .LayoutParams(adFormatWidthPx, adFormatHeightPx)
            .apply {
                gravity = Gravity.TOP or Gravity.START
                setMargins(
                    xPx,
                    yPx,
                    0,
                    0,
                )
            }
    }

    // Returns the size as (width, height) in dp. MREC uses the fixed MAX format size. A banner
    // uses the width of the window's visible display frame, for example 1080 px at density 3
    // giving 360 dp, and the adaptive banner height for that width.
    private fun getAdSizeDp(): Pair<Int, Int> =
        if (isMrec) {
            MaxAdFormat.MREC.size.let { it.width to it.height }
        } else {
            val displayFrame = Rect().also(activity.window.decorView::getWindowVisibleDisplayFrame)
            val screenWidthDp = AppLovinSdkUtils.pxToDp(activity, displayFrame.width())
            screenWidthDp to MaxAdFormat.BANNER.getAdaptiveSize(screenWidthDp, activity).height
        }

    // Clears the container before adding, which enforces a single attached ad view. The view is
    // also taken out of any other parent, since a view can have only one parent.
    private fun attachAdView(
        adView: GarsavanAdView,
        layoutParams: FrameLayout.LayoutParams,
    ) {
        rootView.removeAllViews()

        val parentView = adView.parent as? ViewGroup
        parentView?.removeView(adView)

        // The container is made visible even though the ad view itself may still be GONE, as
        // createLoadAndAttach sets it right after.
        rootView.visibility = View.VISIBLE

        applySafeInsetsToContainer()
        rootView.addView(
            adView,
            layoutParams,
        )
    }

    // Sets the container padding to the provider's insets. A failure is logged and the previous
    // padding is kept, so layout can continue.
    private fun applySafeInsetsToContainer() {
        try {
            val safeInsets = safeInsetsProvider()
            rootView.setPadding(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Reading the safe insets failed for $adFormatName", e, isInternalError = true)
        } catch (e: LinkageError) {
            GarsavanLogger.error(TAG, "Reading the safe insets failed for $adFormatName", e, isInternalError = true)
        }
    }

    // Shows the view and restarts auto-refresh unless the caller turned it off. It does not
    // re-attach a view that another unit's attach displaced from the container.
    fun show(adUnitId: String) = onUiThread("show", adUnitId) {
        val adView = adsMap[adUnitId]

        if (adView == null) {
            GarsavanLogger.warn(TAG, "Show called but $adFormatName not found for adUnitId: $adUnitId")
            return@onUiThread
        }

        adView.visibility = View.VISIBLE

        applySafeInsetsToContainer()

        if (adUnitId !in disabledAutoRefreshAdUnitIds) {
            adView.startAutoRefresh()
        }
    }

    // Always stops auto-refresh but leaves the disabled set alone, so a later show restarts
    // refresh for units that did not opt out.
    fun hide(adUnitId: String) = onUiThread("hide", adUnitId) {
        val adView = adsMap[adUnitId]

        if (adView == null) {
            GarsavanLogger.warn(TAG, "Hide called but $adFormatName not found for adUnitId: $adUnitId")
            return@onUiThread
        }

        adView.visibility = View.GONE
        adView.stopAutoRefresh()
    }

    // Manual loading is allowed only after stopAutoRefresh; otherwise the request is dropped with
    // a warning.
    fun load(adUnitId: String) = onUiThread("load", adUnitId) {
        val adView = adsMap[adUnitId]

        if (adView == null) {
            GarsavanLogger.warn(TAG, "load called but $adFormatName not found for adUnitId: $adUnitId")
            return@onUiThread
        }

        if (adUnitId !in disabledAutoRefreshAdUnitIds) {
            GarsavanLogger.warn(
                TAG,
                "load() ignored for adUnitId '$adUnitId': auto-refresh is enabled and handles " +
                    "loading. Call stopAutoRefresh() first if you want to load manually.",
            )
            return@onUiThread
        }

        adView.load()
    }

    // The preference is stored even when the view does not exist yet, and createLoadAndAttach and
    // show respect it later.
    fun startAutoRefresh(adUnitId: String) =
        onUiThread("startAutoRefresh", adUnitId) {
            disabledAutoRefreshAdUnitIds.remove(adUnitId)

            adsMap[adUnitId]?.startAutoRefresh() ?: GarsavanLogger.warn(
                TAG,
                "startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId",
            )
        }

    // The flag is recorded first, so it takes effect on a view created later even when no view
    // exists now.
    fun stopAutoRefresh(adUnitId: String) =
        onUiThread("stopAutoRefresh", adUnitId) {
            disabledAutoRefreshAdUnitIds.add(adUnitId)

            adsMap[adUnitId]?.stopAutoRefresh() ?: GarsavanLogger.warn(
                TAG,
                "stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId",
            )
        }

    // Unlike the setters below, a placement set before creation is not buffered; it is dropped
    // with a warning.
    fun setPlacement(
        adUnitId: String,
        placement: String?,
    ) = onUiThread("setPlacement", adUnitId) {
        val adView = adsMap[adUnitId]

        if (adView != null) {
            adView.placement = placement
        } else {
            GarsavanLogger.warn(
                TAG,
                "setPlacement called but $adFormatName not found for adUnitId: $adUnitId",
            )
        }
    }

    // Before the view exists the value is buffered per key, and a later call with the same key
    // overwrites it. After creation it is passed straight to the view.
    fun setExtraParameterForKey(
        adUnitId: String,
        key: String,
        value: String?,
    ) = onUiThread("setExtraParameterForKey", adUnitId) {
        val adView = adsMap[adUnitId]

        if (adView == null) {
            extraParametersToSetAfterCreate.getOrPut(adUnitId) { mutableMapOf() }[key] = value

            GarsavanLogger.info(
                TAG,
                "setExtraParameterForKey called before $adFormatName was created for adUnitId: " +
                    "$adUnitId. Buffering value to apply on creation.",
            )

            return@onUiThread
        }

        adView.setExtraParameterForKey(key, value)
    }

    // Same buffering rules as setExtraParameterForKey, with values of any type.
    fun setLocalExtraParameterForKey(
        adUnitId: String,
        key: String,
        value: Any?,
    ) = onUiThread("setLocalExtraParameterForKey", adUnitId) {
        val adView = adsMap[adUnitId]

        if (adView == null) {
            localExtraParametersToSetAfterCreate.getOrPut(adUnitId) { mutableMapOf() }[key] = value

            GarsavanLogger.info(
                TAG,
                "setLocalExtraParameterForKey called before $adFormatName was created for adUnitId: " +
                    "$adUnitId. Buffering value to apply on creation.",
            )

            return@onUiThread
        }

        adView.setLocalExtraParameterForKey(key, value)
    }

    // Only the latest value per unit is buffered, and null is buffered like any other value.
    fun setCustomData(
        adUnitId: String,
        value: String?,
    ) = onUiThread("setCustomData", adUnitId) {
        val adView = adsMap[adUnitId]

        if (adView == null) {
            customDataToSetAfterCreate[adUnitId] = value

            GarsavanLogger.info(
                TAG,
                "setCustomData called before $adFormatName was created for adUnitId: $adUnitId. " +
                    "Buffering value to apply on creation.",
            )

            return@onUiThread
        }

        adView.customData = value
    }

    // Clears every per-unit record, including buffered setters and the stopped-refresh flag, so a
    // re-created unit starts with defaults. Calling it for an unknown unit only clears those
    // records.
    fun destroy(adUnitId: String) = onUiThread("destroy", adUnitId) {
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        layoutModeMap.remove(adUnitId)
        appliedBannerSizesDp.remove(adUnitId)
        extraParametersToSetAfterCreate.remove(adUnitId)
        localExtraParametersToSetAfterCreate.remove(adUnitId)
        customDataToSetAfterCreate.remove(adUnitId)

        adsMap.remove(adUnitId)?.let { adView ->
            rootView.removeView(adView)
            // Hides the overlay once it has no ad views left, so it no longer covers the content.
            if (rootView.childCount == 0) {
                rootView.visibility = View.GONE
            }
            adView.destroy()
        }
    }

    // Banners only. The width check runs on the caller's thread. The width is cut off to whole dp
    // and paired with an adaptive height from the provider; an equal pair skips the reload. For
    // example, 320.7 and then 320.2 both give 320 dp, so if the provider returns 50 the second
    // call does nothing.
    fun setWidth(
        adUnitId: String,
        widthDp: Float,
    ) {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "setWidth is only supported for banner ads")
            return
        }

        if (widthDp <= 0f) {
            GarsavanLogger.info(
                TAG,
                "setWidth called with non-positive width ($widthDp) for adUnitId: $adUnitId, ignoring",
            )
            return
        }

        onUiThread("setWidth", adUnitId) {
            val adView = adsMap[adUnitId]

            if (adView == null) {
                GarsavanLogger.warn(TAG, "setWidth called but $adFormatName not found for adUnitId: $adUnitId")
                return@onUiThread
            }

            // Refreshed before the early return below, so even a skipped call updates the padding.
            applySafeInsetsToContainer()

            val widthDpInt = widthDp.toInt()
            val heightDpInt = adaptiveBannerHeightDpProvider(widthDpInt)
            val targetSize = widthDpInt to heightDpInt

            if (appliedBannerSizesDp[adUnitId] == targetSize) {
                GarsavanLogger.info(
                    TAG,
                    "setWidth(${widthDpInt}dp) for adUnitId '$adUnitId' matches the applied size " +
                        "${widthDpInt}x${heightDpInt}dp, skipping reload",
                )
                return@onUiThread
            }

            // The dp pair is converted to pixels for the view's layout params; the whole-dp width
            // is also given to the view as its adaptive width.
            val widthPx = AppLovinSdkUtils.dpToPx(activity, widthDpInt)
            val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDpInt)
            // Without FrameLayout params on the view, new ones are created with the target size.
            (
                adView.layoutParams
                    as? FrameLayout.LayoutParams
                    ?: FrameLayout.LayoutParams(widthPx, heightPx)
            ).apply {
                width = widthPx
                height = heightPx
                adView.layoutParams = this
            }

            adView.adaptiveWidthOverride = widthDpInt
            adView.load()

            // Recorded only after the reload was requested, so a throwing load leaves the old size
            // and the next equal call retries.
            appliedBannerSizesDp[adUnitId] = targetSize

            // Keep auto-refresh stopped for ad units that disabled it.
            if (adUnitId in disabledAutoRefreshAdUnitIds) {
                adView.stopAutoRefresh()
            }

            GarsavanLogger.info(
                TAG,
                "Override banner size for adUnitId: $adUnitId to ${widthDpInt}x${heightDpInt}dp",
            )
        }
    }

    // Returns the MAX adaptive banner height in dp for the truncated width, without asking
    // adaptiveBannerHeightDpProvider or the mediation type. It returns 0.0 for MRECs and for
    // non-positive widths.
    fun getAdaptiveBannerHeight(widthDp: Double): Double {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "getAdaptiveBannerHeight is only supported for banner ads")
            return 0.0
        }

        if (widthDp <= 0) {
            GarsavanLogger.warn(
                TAG,
                "getAdaptiveBannerHeight called with non-positive width ($widthDp), returning 0",
            )
            return 0.0
        }

        return MaxAdFormat.BANNER.getAdaptiveSize(widthDp.toInt(), activity).height.toDouble()
    }

    // Reads the view's geometry on the caller's thread without posting. It returns an empty string
    // for an unknown unit, and a JSON object of dp values, each stored as a string, otherwise.
    @Throws(JSONException::class)
    fun getAdViewLayout(adUnitId: String): String {
        val adView = adsMap[adUnitId]

        if (adView == null) {
            GarsavanLogger.warn(TAG, "getAdViewLayout called but $adFormatName not found for adUnitId: $adUnitId")
            return ""
        }

        val location = IntArray(2)
        // Gives the top-left corner in screen pixels, including anything above the content area
        // such as the status bar, and is then converted to dp.
        adView.getLocationOnScreen(location)

        val originXDp = AppLovinSdkUtils.pxToDp(activity, location[0])
        val originYDp = AppLovinSdkUtils.pxToDp(activity, location[1])
        val widthDp = AppLovinSdkUtils.pxToDp(activity, adView.width)
        val heightDp = AppLovinSdkUtils.pxToDp(activity, adView.height)

        // The on-screen origin and size in dp, as a JSON string.
        return JSONObject()
            .apply {
                put("origin_x", originXDp.toString())
                put("origin_y", originYDp.toString())
                put("width", widthDp.toString())
                put("height", heightDp.toString())
            }.toString()
    }

    // Banners only. The color is parsed on the caller's thread, so a bad code is logged as a
    // non-internal error and nothing is posted. Per Color.parseColor, forms such as #RRGGBB and
    // #AARRGGBB are accepted.
    fun setBackgroundColor(
        adUnitId: String,
        hexColorCode: String,
    ) {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "setBackgroundColor is only supported for banner ads")
            return
        }

        val parsedColorCode =
            try {
                Color.parseColor(hexColorCode)
            } catch (e: IllegalArgumentException) {
                GarsavanLogger.error(
                    TAG,
                    "Invalid hex color code for $adFormatName: $hexColorCode",
                    e,
                    isInternalError = false,
                )
                return
            }

        onUiThread("setBackgroundColor", adUnitId) {
            adsMap[adUnitId]?.setBackgroundColor(parsedColorCode)
                ?: GarsavanLogger.warn(
                    TAG,
                    "setBackgroundColor called but $adFormatName not found for adUnitId: $adUnitId",
                )
        }
    }

    // The names are matched exactly by fromString and must be sent in this exact case.
    enum class AdViewPosition {
        TopLeft,
        TopCenter,
        TopRight,
        CenterLeft,
        Centered,
        CenterRight,
        BottomLeft,
        BottomCenter,
        BottomRight,
        ;

        companion object {
            /**
             * Case-sensitive lookup; for example "bottomcenter" throws IllegalStateException.
             */
            fun fromString(value: String) =
                entries.find { it.name == value }
                    ?: error("Invalid AdViewPosition: $value")
        }
    }

    companion object {
        private const val TAG = "UnityBanners"

        /**
         * Under LevelPlay it uses LevelPlay's adaptive height and falls back to the MAX height
         * when no size is created; any other or null mediation type uses the MAX height directly.
         */
        private fun adaptiveBannerHeightDp(
            activity: Activity,
            mediationType: GarsavanMediationType?,
            widthDp: Int,
        ): Int =
            when (mediationType) {
                GarsavanMediationType.LevelPlay ->
                    LevelPlayAdSize
                        .createAdaptiveAdSize(activity, widthDp)
                        ?.height ?: MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height

                else -> MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height
            }

        /**
         * Gives an empty Rect below API 30. It also gives an empty Rect when the window, its decor
         * view or its root insets are missing, because computeSafeInsets then receives null.
         */
        private fun defaultSafeInsets(activity: Activity): Rect =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                Rect()
            } else {
                computeSafeInsets(activity.window?.decorView?.rootWindowInsets)
            }

        // Empty below API 30 or without window insets.
        internal fun computeSafeInsets(windowInsets: WindowInsets?): Rect =
            Rect().apply {
                // The API check is repeated here because this internal function can be called
                // directly, and getInsets and WindowInsets.Type need API 30.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || windowInsets == null) return@apply

                windowInsets.getInsets(WindowInsets.Type.navigationBars()).let { insets ->
                    set(insets.left, insets.top, insets.right, insets.bottom)
                }

                // Each side takes the larger of the navigation-bar inset and the cutout's safe
                // inset. For example, a bottom navigation bar of 48 px and a top cutout of 80 px
                // give top 80 and bottom 48.
                windowInsets.displayCutout?.let { displayCutout ->
                    left = maxOf(left, displayCutout.safeInsetLeft)
                    top = maxOf(top, displayCutout.safeInsetTop)
                    right = maxOf(right, displayCutout.safeInsetRight)
                    bottom = maxOf(bottom, displayCutout.safeInsetBottom)
                }
            }
    }
}
