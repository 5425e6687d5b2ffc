package com.drabenex.xmediator.mediation.unity

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.unity3d.ads.UnityAds

/**
 * Serves both interstitial and rewarded placements: the reward is reported only when a listener for
 * it is set and the ad was watched to the end.
 */
internal class UnityFullscreenAdapter(
    private val loadParams: UnityLoadParams,
) : RewardedAdapter() {

    @Volatile
    private var loaded = false

    override fun isReady(): Boolean = loaded

    override fun onLoad() {
        UnityAds.load(loadParams.placementId, object : UnityAds.LoadListener {
            override fun onAdLoaded(placementId: String) {
                loaded = true
                loadListener?.onLoaded()
            }

            override fun onAdFailedToLoad(placementId: String, message: String) {
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = message))
            }
        })
    }

    override fun onShowed(activity: Activity) {
        loaded = false
        UnityAds.show(activity, loadParams.placementId, object : UnityAds.ShowListener {
            // The SDK reports no impression of its own: the show start is the impression.
            override fun onShowStart(placementId: String) {
                showListener?.onShowed()
                showListener?.onNetworkImpression()
            }

            override fun onShowClick(placementId: String) {
                showListener?.onClicked()
            }

            override fun onShowComplete(placementId: String, state: UnityAds.ShowCompletionState) {
                if (state == UnityAds.ShowCompletionState.COMPLETED) rewardListener?.onEarnReward()
                showListener?.onDismissed()
            }

            override fun onShowFailure(placementId: String, message: String) {
                showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = message))
            }
        })
    }

    override fun onDestroy() {
        loaded = false
    }
}
