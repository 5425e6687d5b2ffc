/*
 * Wraps an Audience Network rewarded video for one instance. onLoad creates and loads the ad, and
 * onShowed shows it. One listener maps the SDK callbacks onto loadListener, showListener and
 * rewardListener. onDestroy releases the ad.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

internal class FacebookRewardedAdapter(
    private val application: Application,
    private val loadParams: FacebookLoadParams,
) : RewardedAdapter() {

    private var rewardedVideoAd: RewardedVideoAd? = null

    /**
     * True only while the SDK holds a loaded ad. False before onLoad and after onDestroy.
     */
    override fun isReady(): Boolean = rewardedVideoAd?.isAdLoaded() == true

    override fun onLoad() {
        // A server bid's payload, when there is one, is what gets loaded.
        rewardedVideoAd = RewardedVideoAd(application, loadParams.placementId).also {
            it.loadAd(listener, loadParams.bidPayload)
        }
    }

    override fun onShowed(activity: Activity) {
        // A false return from show(), or no ad at all, becomes a ShowFailed error for
        // showListener.
        if (rewardedVideoAd?.show() != true) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "Ad not loaded"))
        }
    }

    override fun onDestroy() {
        rewardedVideoAd?.destroy()
        rewardedVideoAd = null
    }

    private val listener = object : RewardedVideoAdListener {
        override fun onAdLoaded() {
            loadListener?.onLoaded()
        }

        override fun onError(error: AdError) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage))
        }

        // The rewarded video reports no display of its own: its impression is the show.
        override fun onLoggingImpression() {
            // onShowed is sent before onNetworkImpression, so listeners see the display first.
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked() {
            showListener?.onClicked()
        }

        override fun onRewardedVideoCompleted() {
            // The reward is granted when the video completes, whether or not it is closed
            // afterwards.
            rewardListener?.onEarnReward()
        }

        override fun onRewardedVideoClosed() {
            // Closing the video is reported as the dismissal.
            showListener?.onDismissed()
        }
    }
}
