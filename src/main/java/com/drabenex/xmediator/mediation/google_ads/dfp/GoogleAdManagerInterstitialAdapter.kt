/*
 * Adapts Google Ad Manager interstitial ads to the mediation framework's interstitial adapter
 * contract. onLoad builds a request from the load parameters and starts an asynchronous load. The
 * load callback either stores the loaded ad or reports a load error. isReady simply checks whether
 * an ad is stored. onShowed attaches a full-screen callback before showing, so display,
 * impression, click, dismiss and show-failure events are passed on to the framework. onDestroy
 * drops the stored ad, so isReady returns false until another load succeeds.
 */
package com.drabenex.xmediator.mediation.google_ads.dfp

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.mediation.google_ads.GoogleLoadParams
import com.drabenex.xmediator.mediation.google_ads.addConsent
import com.drabenex.xmediator.mediation.google_ads.addCustomTargeting
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.buildAdFailedToLoadMessage
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdFailedToShowFullScreenContentMessage
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdLoadedMessage
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnClickedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnDismissedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToLoadOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToShowOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnLoadedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnNetworkImpressionOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnShowedOrLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.lang.ref.WeakReference

internal class GoogleAdManagerInterstitialAdapter(
    private val loadParams: GoogleLoadParams,
    private val applicationContext: Context,
    private val logger: GoogleLogger,
    private val activityWeakReference: WeakReference<Activity>
) : InterstitialAdapter() {
    /**
     * Written only by onAdLoaded and cleared only by onDestroy; null means there is nothing to
     * show.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun isReady(): Boolean {
        val isReady = interstitialAd != null
        logger.debug { "Adapter isReady() called - Result: $isReady" }
        return isReady
    }

    override fun onLoad() {
        logger.debug { "Adapter load() called" }
        // Custom targeting and the request agent are applied first, then addConsent receives the
        // builder together with the weak activity reference and the consent configuration.
        val adRequestBuilder = AdManagerAdRequest.Builder()
            .addCustomTargeting(loadParams.customTargeting)
            .setRequestAgent(loadParams.mediationName)
        val adRequest = adRequestBuilder
            .addConsent(activityWeakReference, loadParams.consentConfiguration)
            .build()

        // The load is started with the application context rather than an activity, and this
        // method returns before any outcome; the result arrives later through the callback from
        // loadListener.
        AdManagerInterstitialAd.load(
            applicationContext,
            loadParams.adunitId,
            adRequest,
            loadListener()
        )
    }

    override fun onShowed(activity: Activity) {
        logger.debug { "Adapter show() called" }

        // The callback must be attached before show so that events raised while showing reach the
        // framework; when no ad is stored, both null-checked calls are skipped and no callback
        // fires.
        interstitialAd?.fullScreenContentCallback = presentListener()
        interstitialAd?.show(activity)
    }

    override fun onDestroy() {
        logger.debug { "Adapter destroy() called" }
        // After this, isReady returns false and a later onShowed does nothing until a new load
        // stores an ad.
        interstitialAd = null
    }

    /**
     * A new callback object is created for each load; on failure, the SDK error's code and message
     * are copied into RequestFailed.
     */
    private fun loadListener() = object : InterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            logger.info { buildAdFailedToLoadMessage(error, loadParams) }
            notifyOnFailedToLoadOrLog(
                AdapterLoadError.RequestFailed(
                    code = error.code,
                    message = error.message
                ),
                logger
            )
        }

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            // The ad is stored before the framework is notified, so isReady already returns true
            // when the framework reacts to the loaded event.
            this@GoogleAdManagerInterstitialAdapter.interstitialAd = interstitialAd
            logger.info { buildOnAdLoadedMessage(interstitialAd.responseInfo) }
            notifyOnLoadedOrLog(logger = logger)
        }
    }

    /**
     * A new callback is created for each show, and each SDK event is passed on one-to-one to the
     * matching notify helper after a log line.
     */
    private fun presentListener() = object : FullScreenContentCallback() {
        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            logger.error { buildOnAdFailedToShowFullScreenContentMessage(error) }
            notifyOnFailedToShowOrLog(
                AdapterShowError.ShowFailed(error.code),
                logger
            )
        }

        override fun onAdImpression() {
            logger.debug { "onAdImpression" }
            notifyOnNetworkImpressionOrLog(logger)
        }

        override fun onAdShowedFullScreenContent() {
            logger.debug { "onAdShowedFullScreenContent" }
            notifyOnShowedOrLog(logger)
        }

        override fun onAdDismissedFullScreenContent() {
            logger.debug { "onAdDismissedFullScreenContent" }
            notifyOnDismissedOrLog(logger)
        }

        override fun onAdClicked() {
            logger.debug { "onAdClicked" }
            notifyOnClickedOrLog(logger)
        }
    }
}
