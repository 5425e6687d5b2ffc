/*
 * Bridges Loadable and Showable to a network's fullscreen ad. The public calls are final and
 * forward to the protected hooks, and the listeners stored here are the ones those hooks report
 * through.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * A network's fullscreen ad. It keeps the listeners; the network implements onLoad, onShowed and
 * onDestroy and reports through loadListener and showListener.
 */
abstract class InterstitialAdapter : Loadable, Showable {

    /**
     * Any caller can read this field, but only setLoadListener changes it.
     */
    final override var loadListener: LoadableListener? = null
        private set

    final override var showListener: AdapterShowListener? = null
        private set

    final override fun setLoadListener(listener: LoadableListener?) {
        loadListener = listener
    }

    final override fun setShowListener(listener: AdapterShowListener?) {
        showListener = listener
    }

    abstract fun isReady(): Boolean

    /**
     * Because this is final, a subclass changes loading only through onLoad, and showing and
     * destroying only through their hooks.
     */
    final override fun load() = onLoad()

    final override fun show(activity: Activity) = onShowed(activity)

    final override fun destroy() = onDestroy()

    protected abstract fun onLoad()

    protected abstract fun onShowed(activity: Activity)

    protected abstract fun onDestroy()
}
