/*
 * Loads an Audience Network AdView for one instance and forwards its callbacks. Load outcomes go
 * to loadListener, and impressions and clicks go to showListener. The view is exposed only once
 * the ad has loaded, and destroy releases the AdView and clears the view.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Application
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

/**
 * A 50 dp high banner, whatever size was asked for.
 */
internal class FacebookBannerAdapter(
    private val application: Application,
    private val loadParams: FacebookLoadParams,
) : BannerAdapter {
    /**
     * Stays null until onAdLoaded, so a caller sees no view for a banner that is still loading or
     * failed to load.
     */
    override var view: View? = null
    override var showListener: AdapterShowListener? = null
    override var loadListener: LoadableListener? = null
        private set
    override fun setLoadListener(listener: LoadableListener?) { loadListener = listener }

    /**
     * The banner logs its own impression once it is on screen.
     */
    override var networkImpressionAware: Boolean = true

    private var adView: AdView? = null

    override fun load() {
        val adView = AdView(application, loadParams.placementId, AdSize.BANNER_HEIGHT_50)
        this.adView = adView
        // The bid payload, when present, goes to loadAd with the listener, so the ad that won the
        // server bid is the one loaded.
        adView.loadAd(object : AdListener {
            override fun onAdLoaded() {
                view = adView
                loadListener?.onLoaded()
            }

            override fun onError(error: AdError) {
                // The network's error code and message are passed on unchanged.
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage))
            }

            override fun onLoggingImpression() {
                // Reported as the network's own impression, which matches networkImpressionAware
                // being true.
                showListener?.onNetworkImpression()
            }

            override fun onAdClicked() {
                showListener?.onClicked()
            }
        }, loadParams.bidPayload)
    }

    override fun destroy() {
        adView?.destroy()
        adView = null
        view = null
    }
}
