package com.drabenex.xmediator.core.api.listeners

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.ShowError

/**
 * Called on the main thread while a fullscreen ad is shown.
 */
interface ShowListener {
    fun onShowed() {}

    fun onImpression(impressionData: ImpressionData) {}

    fun onClicked() {}

    fun onDismissed() {}

    fun onFailedToShow(showError: ShowError) {}
}
