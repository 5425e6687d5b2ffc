/*
 * Tracks load-to-show time the same way as AdNotifierDefault, but takes the load result from a
 * WaterfallLoaded each time it notifies. Call onLoad, then onShow, before the notify methods. Each
 * event reports whatever state that result holds when the call is made.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

internal class AdNotifierFFI(
    private val waterfallLoaded: WaterfallLoaded,
    private val notifierService: NotifierService,
    private val timeProvider: TimeProvider
) : AdNotifier {
    private var loadTime: Long? = null
    private var timeToShow: Long = 0

    override fun onLoad() {
        loadTime = timeProvider.nowInMilliseconds()
    }

    override fun onShow() {
        loadTime?.let {
            timeToShow = timeProvider.nowInMilliseconds() - it
        }
    }

    override fun notifyImpression() {
        // The result is read again on every notify, so changes made to mutableLoadResult after
        // construction show up in later events.
        notifierService.onImpression(waterfallLoaded.mutableLoadResult, timeToShow)
    }

    override fun notifyImpressionError(showError: ShowError) {
        notifierService.onImpressionError(waterfallLoaded.mutableLoadResult, timeToShow, showError)
    }

    override fun notifyClick() {
        notifierService.onClick(waterfallLoaded.mutableLoadResult, timeToShow)
    }

    override fun notifyEarnedReward() {
        notifierService.onEarnedReward(waterfallLoaded.mutableLoadResult, timeToShow)
    }
}
