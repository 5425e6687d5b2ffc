/*
 * Wraps an Audience Network interstitial for one instance. onLoad creates and loads the ad, and
 * onShowed shows it. One shared listener forwards load outcomes to loadListener, and display,
 * impression, click and dismissal to showListener. isReady follows the SDK's own loaded flag, and
 * onDestroy releases the ad.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

internal class FacebookInterstitialAdapter(
    private val application: Application,
    private val loadParams: FacebookLoadParams,
) : InterstitialAdapter() {

    private var interstitialAd: InterstitialAd? = null

    /**
     * False before onLoad, while the ad is still loading, and after onDestroy.
     */
    override fun isReady(): Boolean = interstitialAd?.isAdLoaded() == true

    override fun onLoad() {
        // A server bid's payload, when there is one, is what gets loaded.
        interstitialAd = InterstitialAd(application, loadParams.placementId).also {
            it.loadAd(listener, loadParams.bidPayload)
        }
    }

    override fun onShowed(activity: Activity) {
        // A false return from show(), or no ad at all, is reported as a show failure instead of
        // being thrown.
        if (interstitialAd?.show() != true) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "Ad not loaded"))
        }
    }

    override fun onDestroy() {
        interstitialAd?.destroy()
        interstitialAd = null
    }

    /**
     * Declared after onLoad but set up during construction, so it exists before any load uses it.
     */
    private val listener = object : InterstitialAdListener {
        override fun onAdLoaded() {
            loadListener?.onLoaded()
        }

        override fun onError(error: AdError) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage))
        }

        override fun onInterstitialDisplayed() {
            showListener?.onShowed()
        }

        override fun onLoggingImpression() {
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked() {
            showListener?.onClicked()
        }

        override fun onInterstitialDismissed() {
            showListener?.onDismissed()
        }
    }
}
