// Stand-in helper for the Google Mobile Ads SDK: how every stand-in ad answers a load and a show.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

internal const val STUB_DOMAIN = "com.google.android.gms.ads"

/**
 * Answers on the main looper: an empty ad unit id fails, any other loads.
 */
internal fun postLoad(adUnitId: String, onLoaded: (ResponseInfo) -> Unit, onFailed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (adUnitId.isEmpty()) onFailed(LoadAdError(1, "Invalid request: empty ad unit id", STUB_DOMAIN, null))
        else onLoaded(ResponseInfo("stub-$adUnitId"))
    }
}

/**
 * Showed, impression, the reward where there is one, and dismissed, in order on the main looper.
 */
internal fun postShow(callback: FullScreenContentCallback?, reward: (() -> Unit)? = null) {
    Handler(Looper.getMainLooper()).post {
        callback?.onAdShowedFullScreenContent()
        callback?.onAdImpression()
        reward?.invoke()
        callback?.onAdDismissedFullScreenContent()
    }
}
