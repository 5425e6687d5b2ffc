/*
 * Reports one ad's tracking events to NotifierService against a fixed InternalLoadResult, tagging
 * each with the time from load to show. Call onLoad, then onShow, before the notify methods.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

internal class AdNotifierDefault(
    private val loadResult: InternalLoadResult,
    private val notifierService: NotifierService,
    private val timeProvider: TimeProvider
) : AdNotifier {
    /**
     * Null until onLoad runs, so onShow called first leaves timeToShow untouched.
     */
    private var loadTime: Long? = null
    /**
     * Stays 0 until onShow follows onLoad; any notify sent before that reports 0.
     */
    private var timeToShow: Long = 0

    override fun onLoad() {
        loadTime = timeProvider.nowInMilliseconds()
    }

    /**
     * Example: onLoad at 1000 ms and onShow at 4500 ms gives 3500. A second onShow overwrites the
     * value with a larger gap from the same load time.
     */
    override fun onShow() {
        loadTime?.let {
            timeToShow = timeProvider.nowInMilliseconds() - it
        }
    }

    override fun notifyImpression() {
        notifierService.onImpression(loadResult, timeToShow)
    }

    override fun notifyImpressionError(showError: ShowError) {
        notifierService.onImpressionError(loadResult, timeToShow, showError)
    }

    override fun notifyClick() {
        notifierService.onClick(loadResult, timeToShow)
    }

    override fun notifyEarnedReward() {
        notifierService.onEarnedReward(loadResult, timeToShow)
    }
}
