package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen

/**
 * An interstitial ad for one placement, created by DIComponent.createInterstitial. It can be
 * loaded and shown once; call destroy() when it is no longer needed.
 */
class Interstitial internal constructor(private val fullscreen: Fullscreen) {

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

    val isReady: Boolean get() = fullscreen.isReady

    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) = fullscreen.load(customProperties)

    fun show(activity: Activity) = fullscreen.show(activity)

    fun destroy() = fullscreen.destroy()
}
