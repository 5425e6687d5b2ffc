/*
 * Wraps a loaded waterfall result so it can be checked for readiness, shown or torn down.
 * Listeners are stored on the wrapper first and handed to the adapter only inside show, after the
 * loadable is taken through consume(). destroy clears the reward, show and load listeners before
 * destroying the adapter.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class ShowableAd(val waterfallLoaded: WaterfallLoaded) {
    var rewardListener: RewardListener? = null
    var showListener: AdapterShowListener? = null
    val loadResult: InternalLoadResult get() = waterfallLoaded.mutableLoadResult

    /**
     * Reports ready only when the loadable is an InterstitialAdapter that says so, and any other
     * loadable type yields false.
     */
    fun isReady() = log { "isReady" }.run { (waterfallLoaded.mutableLoadable as? InterstitialAdapter)?.isReady() ?: false }

    fun show(activity: Activity) {
        log { "show" }

        // Unlike isReady and destroy, show takes the adapter through consume() rather than reading
        // mutableLoadable.
        val loadable: Loadable = waterfallLoaded.consume()

        // Listeners are attached before show so that events raised while showing reach them, and
        // null values pass through unchanged.
        if (loadable is RewardedAdapter) loadable.setRewardListener(rewardListener)
        // A loadable that is not Showable is still consumed but never shown.
        if (loadable is Showable) {
            loadable.setShowListener(showListener)
            loadable.show(activity)
        }
    }

    private fun log(message: () -> String) {
        XMediatorLogger.info(Category("AdShowable")) { message() }
    }

    fun destroy(): Unit = waterfallLoaded.mutableLoadable.run {
        if (this is RewardedAdapter) setRewardListener(null)
        if (this is Showable) setShowListener(null)
        setLoadListener(null)
        destroy()
    }
}
