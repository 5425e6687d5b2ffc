/*
 * Wraps a Unity BannerView for one placement at a size chosen from BannerSize. Each load builds a
 * view on the held activity, attaches a listener and starts loading. The view is exposed through
 * view only after the SDK reports it loaded. Impressions and clicks go to the show listener, and
 * destroy releases the view and clears both references.
 */
package com.drabenex.xmediator.mediation.unity

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.unity3d.services.banners.BannerView
import java.lang.ref.WeakReference

internal class UnityBannerAdapter(
    private val bannerSize: BannerSize,
    private val loadParams: UnityLoadParams,
    private val activityWeakReference: WeakReference<Activity>,
) : BannerAdapter {
    /**
     * Null until onBannerLoaded; destroy sets it back to null.
     */
    override var view: View? = null
    override var showListener: AdapterShowListener? = null
    override var loadListener: LoadableListener? = null
        /**
         * Public reads but private writes, so the listener changes only through setLoadListener.
         */
        private set
    override fun setLoadListener(listener: LoadableListener?) { loadListener = listener }

    /**
     * The banner reports being shown, which is its impression.
     */
    override var networkImpressionAware: Boolean = true

    /**
     * Kept apart from view so destroy can reach a view that is still loading and not yet exposed.
     */
    private var bannerView: BannerView? = null

    override fun load() {
        // The banner view is built on an activity; without one the load fails at once.
        val activity = activityWeakReference.get()
        if (activity == null) {
            // The SDK is not called, and no view is created.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "No activity to load with"))
            return
        }
        // Sizes in dp: phone 320x50, tablet 728x90, MREC 300x250.
        val (width, height) = when (bannerSize) {
            BannerSize.Phone -> 320 to 50
            BannerSize.Tablet -> 728 to 90
            BannerSize.Mrec -> 300 to 250
        }
        // Each call to load creates a new view and stores it here for destroy.
        val bannerView = BannerView(activity, loadParams.placementId, width, height)
        this.bannerView = bannerView
        // Attached before load() so no early callback is missed.
        bannerView.listener = object : BannerView.Listener {
            override fun onBannerLoaded(bannerView: BannerView) {
                // Set before onLoaded so the load listener can read the view at once.
                view = bannerView
                loadListener?.onLoaded()
            }

            override fun onBannerFailedToLoad(bannerView: BannerView, message: String) {
                // Only the SDK's message is passed on; there is no error code.
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = message))
            }

            override fun onBannerShown(bannerView: BannerView) {
                // Only the impression is reported; onShowed is not called for this banner.
                showListener?.onNetworkImpression()
            }

            override fun onBannerClick(bannerView: BannerView) {
                showListener?.onClicked()
            }
        }
        bannerView.load()
    }

    override fun destroy() {
        // Before any load, bannerView is null and the call does nothing.
        bannerView?.destroy()
        bannerView = null
        view = null
    }
}
