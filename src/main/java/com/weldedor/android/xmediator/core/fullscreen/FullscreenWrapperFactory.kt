package com.weldedor.android.xmediator.core.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener

/**
 * Creates the public fullscreen ad of type T (Interstitial or Rewarded, each a wrapper of one
 * Fullscreen) that an AutoLoadingFullscreen keeps for a placement, and makes on it the calls both
 * types share.
 */
class FullscreenWrapperFactory<T> internal constructor(
    internal val create: (placementId: String) -> T,
    internal val setListeners: (ad: T, loadListener: LoadListener, showListener: ShowListener) -> Unit,
    internal val load: (ad: T) -> Unit,
    internal val isReady: (ad: T) -> Boolean,
    internal val show: (ad: T, activity: Activity) -> Unit,
)
