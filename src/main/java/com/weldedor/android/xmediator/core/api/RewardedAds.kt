package com.weldedor.android.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.weldedor.android.xmediator.core.fullscreen.AutoLoadingAdFactory
import com.weldedor.android.xmediator.core.fullscreen.AutoLoadingFullscreen

/**
 * The rewarded ads of XMediatorAds: after load, a placement keeps an ad loaded, loading a new one
 * after each show and retrying failed loads. Used on the main thread.
 */
class RewardedAds internal constructor(
    private val autoLoadingAdFactory: AutoLoadingAdFactory<Rewarded>
) {
    private val ads = mutableMapOf<String, AutoLoadingFullscreen<Rewarded>>()

    fun load(placementId: String) {
        ads.getOrPut(placementId) { autoLoadingAdFactory.create(placementId) }.load()
    }

    fun isReady(placementId: String): Boolean = ads[placementId]?.isReady ?: false

    @JvmOverloads
    fun show(
        placementId: String,
        activity: Activity,
        showListener: ShowListener? = null,
        rewardListener: RewardListener? = null
    ) {
        ads[placementId]?.show(activity, showListener) { it.rewardListener = rewardListener }
            ?: showListener?.onFailedToShow(ShowError.NotRequested)
    }
}
