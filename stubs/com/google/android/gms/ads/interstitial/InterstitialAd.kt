// Stand-in for the Google Mobile Ads SDK's InterstitialAd and its load callback.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.postShow

/**
 * Show ignores its activity, on which the real SDK presents the ad.
 */
open class InterstitialAd internal constructor(val responseInfo: ResponseInfo) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = postShow(fullScreenContentCallback)
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
