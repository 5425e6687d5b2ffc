/*
 * Adapts a Google Ad Manager rewarded ad to the mediation RewardedAdapter contract. onLoad builds
 * an Ad Manager request carrying custom targeting, the mediation name as request agent and
 * consent, then loads asynchronously. The load callback stores the ad, which is what makes isReady
 * true, and reports success or failure upward. onShowed attaches the full-screen callback and a
 * reward listener, and each SDK event is forwarded through a notify helper. The stored ad is the
 * only shared state: showing does nothing until a load has succeeded, and onDestroy clears it.
 */
package com.drabenex.xmediator.mediation.google_ads.dfp

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.GoogleLoadParams
import com.drabenex.xmediator.mediation.google_ads.addConsent
import com.drabenex.xmediator.mediation.google_ads.addCustomTargeting
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.buildAdFailedToLoadMessage
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdFailedToShowFullScreenContentMessage
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdLoadedMessage
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnClickedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnDismissedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnEarnRewardOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToLoadOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToShowOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnLoadedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnNetworkImpressionOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnShowedOrLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.lang.ref.WeakReference

/**
 * The application context is what the SDK load uses, while the activity is reached only through
 * the weak reference, and only to build consent.
 */
internal class GoogleAdManagerRewardedAdapter(
    private val loadParams: GoogleLoadParams,
    private val applicationContext: Context,
    private val logger: GoogleLogger,
    private val activityWeakReference: WeakReference<Activity>
) : RewardedAdapter() {

    /**
     * Set only by the load callback and cleared only by onDestroy, so null means nothing is loaded
     * or the adapter was destroyed.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * Readiness depends only on whether an ad object is held, and the result is logged before it
     * is returned.
     */
    override fun isReady(): Boolean =
        (rewardedAd != null).also {
            logger.debug { "Adapter isReady() called - Result $it" }
        }

    override fun onLoad() {
        logger.debug { "Adapter load() called" }
        // The request is an Ad Manager request rather than a plain AdRequest, so the custom
        // targeting and request agent travel with it.
        val builder = AdManagerAdRequest.Builder()
            .addCustomTargeting(loadParams.customTargeting)
            .setRequestAgent(loadParams.mediationName)
            .addConsent(activityWeakReference, loadParams.consentConfiguration)

        val request: AdRequest = builder.build()

        // The load is asynchronous, so onLoad returns before any result arrives, and the outcome
        // is reported only through loadListener.
        RewardedAd.load(
            applicationContext,
            loadParams.adunitId,
            request,
            loadListener()
        )
    }

    override fun onShowed(activity: Activity) {
        logger.debug { "Adapter show() called" }
        // The callback is attached before show so that events raised during presentation are
        // caught; with no ad loaded, both safe calls do nothing and no event is reported.
        rewardedAd?.fullScreenContentCallback = presentListener()
        rewardedAd?.show(activity, rewardListener())
    }

    override fun onDestroy() {
        logger.debug { "Adapter destroy() called" }
        // Clearing the reference makes isReady return false and turns later show calls into
        // no-ops.
        this.rewardedAd = null
    }

    private fun loadListener() = object : RewardedAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedAd) {
            // The ad is stored before notifying, so a listener that checks isReady inside its
            // loaded callback already sees true.
            rewardedAd = ad
            logger.info { buildOnAdLoadedMessage(ad.responseInfo) }
            notifyOnLoadedOrLog(logger = logger)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            logger.info { buildAdFailedToLoadMessage(adError, loadParams) }
            // The SDK code and message are wrapped in RequestFailed, and any previously stored ad
            // is left untouched.
            notifyOnFailedToLoadOrLog(
                adapterLoadError = AdapterLoadError.RequestFailed(
                    code = adError.code,
                    message = adError.message
                ),
                logger = logger
            )
        }
    }

    private fun presentListener() = object : FullScreenContentCallback() {

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            logger.error { buildOnAdFailedToShowFullScreenContentMessage(adError) }
            // Only the SDK error code is forwarded; the full error description reaches only the
            // error log.
            notifyOnFailedToShowOrLog(
                showError = AdapterShowError.ShowFailed(
                    adapterCode = adError.code
                ),
                logger = logger
            )
        }

        override fun onAdShowedFullScreenContent() {
            logger.debug { "onAdShowedFullScreenContent" }
            notifyOnShowedOrLog(logger = logger)
        }

        // The impression is reported separately from the showed event because the SDK delivers it
        // as its own callback.
        override fun onAdImpression() {
            logger.debug { "onAdImpression" }
            notifyOnNetworkImpressionOrLog(logger = logger)
        }

        override fun onAdClicked() {
            logger.debug { "onAdClicked" }
            notifyOnClickedOrLog(logger = logger)
        }

        override fun onAdDismissedFullScreenContent() {
            logger.debug { "onAdDismissedFullScreenContent" }
            notifyOnDismissedOrLog(logger = logger)
        }
    }

    /**
     * A new listener is created for each show, and it reports the reward without passing on the
     * reward amount or type.
     */
    private fun rewardListener() = OnUserEarnedRewardListener {
        logger.debug { "onUserEarnedReward" }
        notifyOnEarnRewardOrLog(logger = logger)
    }

}
