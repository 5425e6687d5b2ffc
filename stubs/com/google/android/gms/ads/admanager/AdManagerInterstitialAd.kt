// Stand-in for the Google Mobile Ads SDK's AdManagerInterstitialAd (the Ad Manager interstitial load).
package com.google.android.gms.ads.admanager

import android.content.Context
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.postLoad

/**
 * Loads via postLoad, ignoring the context and request the real SDK uses.
 */
class AdManagerInterstitialAd private constructor(responseInfo: ResponseInfo) : InterstitialAd(responseInfo) {
    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdManagerAdRequest, loadCallback: InterstitialAdLoadCallback) =
            postLoad(
                adUnitId,
                onLoaded = { loadCallback.onAdLoaded(AdManagerInterstitialAd(it)) },
                onFailed = { loadCallback.onAdFailedToLoad(it) }
            )
    }
}
