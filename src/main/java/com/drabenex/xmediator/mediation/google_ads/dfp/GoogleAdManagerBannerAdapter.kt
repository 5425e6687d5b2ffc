/*
 * Wraps a Google Ad Manager banner so the mediation layer can load and show it through the
 * BannerAdapter contract. load() builds a fresh AdManagerAdView sized from the requested banner
 * size and attaches the one shared AdListener. It then sends a request carrying custom targeting,
 * the request agent and consent, and exposes the view. The listener turns SDK callbacks into load,
 * failure, click, show, dismiss and impression notifications.
 */
package com.drabenex.xmediator.mediation.google_ads.dfp

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.google_ads.GoogleLoadParams
import com.drabenex.xmediator.mediation.google_ads.addConsent
import com.drabenex.xmediator.mediation.google_ads.addCustomTargeting
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.buildAdFailedToLoadMessage
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdLoadedMessage
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnClickedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnDismissedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToLoadOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnLoadedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnNetworkImpressionOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnShowedOrLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import java.lang.ref.WeakReference

internal class GoogleAdManagerBannerAdapter(
    private val bannerSize: BannerSize,
    internal val loadParams: GoogleLoadParams,
    private val applicationContext: Context,
    private val logger: GoogleLogger,
    private val activityWeakReference: WeakReference<Activity>
) : BannerAdapter {
    override var view: View? = null
    override var showListener: AdapterShowListener? = null
    override var loadListener: LoadableListener? = null
        /**
         * Outside code changes the listener only through setLoadListener.
         */
        private set
    override fun setLoadListener(listener: LoadableListener?) { loadListener = listener }
    /**
     * Replaced by a new view on every load(), so it always refers to the latest request.
     */
    internal var adView: AdManagerAdView? = null

    /**
     * Created once and reused across loads; it reads adView at callback time, so the loaded
     * message uses the current view's response info.
     */
    private val adListener: AdListener = object : AdListener() {
        override fun onAdLoaded() {
            logger.info {
                buildOnAdLoadedMessage(adView?.responseInfo)
            }
            notifyOnLoadedOrLog(logger = logger)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            logger.info {
                buildAdFailedToLoadMessage(adError, loadParams)
            }
            // Carries the SDK error code and message into RequestFailed so mediation keeps the
            // network's own code.
            notifyOnFailedToLoadOrLog(
                AdapterLoadError.RequestFailed(adError.code, message = adError.message),
                logger
            )
        }

        override fun onAdClosed() {
            logger.debug { "onAdClosed" }
            notifyOnDismissedOrLog(logger)
        }

        // Opening a banner counts as both a click and a show, and the click is reported first.
        override fun onAdOpened() {
            logger.debug { "onAdOpened" }
            notifyOnClickedOrLog(logger)
            notifyOnShowedOrLog(logger)
        }

        override fun onAdImpression() {
            logger.debug { "onAdImpression" }
            notifyOnNetworkImpressionOrLog(logger)
        }
    }

    /**
     * Defaults to true, and onAdImpression reports the network's impressions.
     */
    override var networkImpressionAware: Boolean = true

    override fun load() {
        logger.debug { "Adapter load() called" }
        // Uses the application context, not the weakly held activity, for the view.
        adView = AdManagerAdView(applicationContext).apply {
            setAdSizes(getSize())
            adUnitId = loadParams.adunitId

            // Blocking descendant focus keeps the banner's child views from taking focus.
            if (loadParams.blockDescendantsFocusability) {
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
        }.also { adView ->
            adView.adListener = adListener
        }

        val builder = AdManagerAdRequest.Builder()
            .addCustomTargeting(loadParams.customTargeting)
            .setRequestAgent(loadParams.mediationName)
            .addConsent(
                activityWeakReference,
                loadParams.consentConfiguration
            )

        val request = builder.build()
        adView?.loadAd(request)

        // The view is published only after the request has started.
        view = adView
    }

    /**
     * Maps the requested size to a fixed SDK size, for example Tablet gives the 728x90 leaderboard
     * and Mrec gives 300x250.
     */
    private fun getSize() =
        when (bannerSize) {
            BannerSize.Phone -> AdSize.BANNER
            BannerSize.Tablet -> AdSize.LEADERBOARD
            BannerSize.Mrec -> AdSize.MEDIUM_RECTANGLE
        }

    /**
     * Releases only the SDK view; view and adView keep their references.
     */
    override fun destroy() {
        logger.debug { "Adapter destroy() called" }
        adView?.destroy()
    }
}
