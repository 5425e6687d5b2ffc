package com.drabenex.xmediator.core.domain.mediation.adapters

import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * An ad a network loads. The load result reaches the listener set with setLoadListener.
 */
interface Loadable {
    val loadListener: LoadableListener?

    fun setLoadListener(listener: LoadableListener?)

    fun load()

    fun destroy()
}
