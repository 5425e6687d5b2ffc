package com.weldedor.android.xmediator.core.api

import android.view.View
import com.drabenex.xmediator.core.api.Banner

/**
 * The banners of XMediatorAds, one per placement. Each banner refreshes and retries by itself;
 * its view is the one to put in the app's layout. Used on the main thread.
 */
class BannerAds internal constructor(
    private val createBanner: (placementId: String, size: Banner.Size) -> Banner
) {
    private val banners = mutableMapOf<String, Banner>()

    /**
     * The size counts only on the first load of a placement.
     */
    @JvmOverloads
    fun load(placementId: String, size: Banner.Size = Banner.Size.Phone) {
        banners.getOrPut(placementId) { createBanner(placementId, size) }.load()
    }

    fun getView(placementId: String): View? = banners[placementId]?.view
}
