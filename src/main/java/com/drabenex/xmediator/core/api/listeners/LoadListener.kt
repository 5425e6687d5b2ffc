package com.drabenex.xmediator.core.api.listeners

import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResult

/**
 * Called on the main thread: onPrebiddingFinished first, then either onLoaded or onFailedToLoad.
 */
interface LoadListener {
    fun onPrebiddingFinished(result: PrebiddingResult) {}

    fun onLoaded(loadResult: LoadResult) {}

    /**
     * loadResult is null when the waterfall request itself failed or the ad was already used.
     */
    fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {}
}
