// Stand-in for the Google Mobile Ads SDK's RewardedAd and its load callback.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.postLoad
import com.google.android.gms.ads.postShow

/**
 * Loads via postLoad, ignoring context and request; show ignores the activity on which the real
 * SDK presents the ad.
 */
class RewardedAd private constructor(val responseInfo: ResponseInfo) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, rewardListener: OnUserEarnedRewardListener) =
        postShow(fullScreenContentCallback) { rewardListener.onUserEarnedReward() }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) =
            postLoad(
                adUnitId,
                onLoaded = { loadCallback.onAdLoaded(RewardedAd(it)) },
                onFailed = { loadCallback.onAdFailedToLoad(it) }
            )
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
