/*
 * Builds ad notifiers that share one NotifierService and TimeProvider. Each call returns a fresh
 * notifier with its own timing state.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

internal class AdNotifierProvider(
    private val notifierService: NotifierService,
    private val timeProvider: TimeProvider
) {
    /**
     * Use this when the load result is already fixed.
     */
    fun get(loadResult: InternalLoadResult): AdNotifier =
        AdNotifierDefault(loadResult, notifierService, timeProvider)

    /**
     * Use this when the result is read from a WaterfallLoaded at event time.
     */
    fun getFFI(waterfallLoaded: WaterfallLoaded): AdNotifier =
        AdNotifierFFI(waterfallLoaded, notifierService, timeProvider)
}
