/*
 * Receives the outcome of one load from an adapter; a network that has no creative id leaves it
 * null.
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

interface LoadableListener {
    fun onLoaded(creativeId: String? = null)

    fun onFailedToLoad(adapterLoadError: AdapterLoadError)
}
