// Stand-in for the Unity Ads SDK's banner view: a plain view that loads on the main looper (an
// empty placement id fails) and reports being shown once attached to a window.
package com.unity3d.services.banners

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.unity3d.ads.UnityAds

class BannerView(activity: Activity, val placementId: String, val bannerWidth: Int, val bannerHeight: Int) : FrameLayout(activity) {
    var listener: Listener? = null
    private var loaded = false

    fun load() {
        Handler(Looper.getMainLooper()).post {
            when {
                !UnityAds.isInitialized -> listener?.onBannerFailedToLoad(this, "Not initialized")
                placementId.isEmpty() -> listener?.onBannerFailedToLoad(this, "No fill: empty placement id")
                else -> {
                    loaded = true
                    listener?.onBannerLoaded(this)
                    if (isAttachedToWindow) listener?.onBannerShown(this)
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) listener?.onBannerShown(this)
    }

    fun destroy() {
        listener = null
        loaded = false
    }

    interface Listener {
        fun onBannerLoaded(bannerView: BannerView)
        fun onBannerFailedToLoad(bannerView: BannerView, message: String)
        fun onBannerShown(bannerView: BannerView)
        fun onBannerClick(bannerView: BannerView)
    }
}
