/*
 * Events a network reports about a fullscreen ad it is showing, through the show listener the
 * adapter keeps.
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

interface AdapterShowListener {
    fun onShowed()

    fun onFailedToShow(adapterShowError: AdapterShowError)

    fun onNetworkImpression()

    fun onClicked()

    fun onDismissed()
}
