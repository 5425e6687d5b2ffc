// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback and OnUserEarnedRewardListener.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}
