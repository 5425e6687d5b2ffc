package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen

/**
 * A rewarded ad for one placement, created by DIComponent.createRewarded. It can be loaded and
 * shown once; rewardListener hears when the user earns the reward. Call destroy() when it is no
 * longer needed.
 */
class Rewarded internal constructor(private val fullscreen: Fullscreen) {

    var loadListener: LoadListener?
        get() = fullscreen.loadListener
        set(value) {
            fullscreen.loadListener = value
        }

    var showListener: ShowListener?
        get() = fullscreen.showListener
        set(value) {
            fullscreen.showListener = value
        }

    var rewardListener: RewardListener?
        get() = fullscreen.rewardListener
        set(value) {
            fullscreen.rewardListener = value
        }

    val isReady: Boolean get() = fullscreen.isReady

    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) = fullscreen.load(customProperties)

    fun show(activity: Activity) = fullscreen.show(activity)

    fun destroy() = fullscreen.destroy()
}
