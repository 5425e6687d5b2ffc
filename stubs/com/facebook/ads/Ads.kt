// Stand-in for the Facebook Audience Network SDK's ads: interstitial, rewarded video and banner
// view, their listeners, AdError and AdSize. A load answers on the main looper (an empty placement
// id fails); a show reports displayed, impression, the reward where there is one, and dismissed.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class AdError(val errorCode: Int, val errorMessage: String)

class AdSize private constructor(val height: Int) {
    companion object {
        @JvmField val BANNER_HEIGHT_50 = AdSize(50)
    }
}

interface AdListener {
    fun onAdLoaded()
    fun onError(error: AdError)
    fun onAdClicked()
    fun onLoggingImpression()
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed()
    fun onInterstitialDismissed()
}

interface RewardedVideoAdListener : AdListener {
    fun onRewardedVideoCompleted()
    fun onRewardedVideoClosed()
}

private fun post(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

private fun postLoad(placementId: String, listener: AdListener, onLoaded: () -> Unit) = post {
    if (placementId.isEmpty()) listener.onError(AdError(1001, "No fill: empty placement id"))
    else {
        onLoaded()
        listener.onAdLoaded()
    }
}

class InterstitialAd(private val context: Context, val placementId: String) {
    private var listener: InterstitialAdListener? = null
    private var loaded = false

    /**
     * The bid payload is ignored in this stub, which loads from the placement id alone; the real
     * SDK loads the ad that the bid names.
     */
    fun loadAd(listener: InterstitialAdListener, bidPayload: String?) {
        this.listener = listener
        postLoad(placementId, listener) { loaded = true }
    }

    fun isAdLoaded(): Boolean = loaded

    fun show(): Boolean {
        val listener = listener ?: return false
        if (!loaded) return false
        loaded = false
        // All events, dismissal included, arrive at once in one main-looper post here; in the real
        // SDK, dismissal waits for the user to close the ad.
        post {
            listener.onInterstitialDisplayed()
            listener.onLoggingImpression()
            listener.onInterstitialDismissed()
        }
        return true
    }

    fun destroy() {
        listener = null
        loaded = false
    }
}

class RewardedVideoAd(private val context: Context, val placementId: String) {
    private var listener: RewardedVideoAdListener? = null
    private var loaded = false

    fun loadAd(listener: RewardedVideoAdListener, bidPayload: String?) {
        this.listener = listener
        postLoad(placementId, listener) { loaded = true }
    }

    fun isAdLoaded(): Boolean = loaded

    fun show(): Boolean {
        val listener = listener ?: return false
        if (!loaded) return false
        loaded = false
        post {
            listener.onLoggingImpression()
            listener.onRewardedVideoCompleted()
            listener.onRewardedVideoClosed()
        }
        return true
    }

    fun destroy() {
        listener = null
        loaded = false
    }
}

/**
 * A plain view; its impression is logged once it is attached to a window after loading.
 */
class AdView(context: Context, val placementId: String, val adSize: AdSize) : FrameLayout(context) {
    private var listener: AdListener? = null
    private var loaded = false

    fun loadAd(listener: AdListener, bidPayload: String?) {
        this.listener = listener
        postLoad(placementId, listener) {
            loaded = true
            if (isAttachedToWindow) post { this.listener?.onLoggingImpression() }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) listener?.onLoggingImpression()
    }

    fun destroy() {
        listener = null
        loaded = false
    }
}
