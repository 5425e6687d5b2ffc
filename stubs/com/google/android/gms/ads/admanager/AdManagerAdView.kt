// Stand-in for the Google Mobile Ads SDK's AdManagerAdView: a plain view that loads on the main
// looper and reports its impression once it is attached to a window.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.postLoad

class AdManagerAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var responseInfo: ResponseInfo? = null
        private set
    var adSizes: List<AdSize> = emptyList()
        private set
    private var destroyed = false

    fun setAdSizes(vararg adSizes: AdSize) {
        this.adSizes = adSizes.toList()
    }

    fun loadAd(adRequest: AdManagerAdRequest) =
        postLoad(
            adUnitId,
            onLoaded = {
                if (!destroyed) {
                    responseInfo = it
                    adListener?.onAdLoaded()
                    if (isAttachedToWindow) adListener?.onAdImpression()
                }
            },
            onFailed = { if (!destroyed) adListener?.onAdFailedToLoad(it) }
        )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (responseInfo != null && !destroyed) adListener?.onAdImpression()
    }

    fun destroy() {
        destroyed = true
        adListener = null
    }
}
