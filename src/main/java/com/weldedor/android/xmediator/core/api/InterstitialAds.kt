package com.weldedor.android.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.weldedor.android.xmediator.core.fullscreen.AutoLoadingAdFactory
import com.weldedor.android.xmediator.core.fullscreen.AutoLoadingFullscreen

/**
 * The interstitial ads of XMediatorAds: after load, a placement keeps an ad loaded, loading a new
 * one after each show and retrying failed loads. Used on the main thread.
 */
class InterstitialAds internal constructor(
    private val autoLoadingAdFactory: AutoLoadingAdFactory<Interstitial>
) {
    private val ads = mutableMapOf<String, AutoLoadingFullscreen<Interstitial>>()

    fun load(placementId: String) {
        ads.getOrPut(placementId) { autoLoadingAdFactory.create(placementId) }.load()
    }

    fun isReady(placementId: String): Boolean = ads[placementId]?.isReady ?: false

    @JvmOverloads
    fun show(placementId: String, activity: Activity, showListener: ShowListener? = null) {
        ads[placementId]?.show(activity, showListener) ?: showListener?.onFailedToShow(ShowError.NotRequested)
    }
}
