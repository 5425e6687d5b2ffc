package com.drabenex.xmediator.core.domain.stats

import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

/**
 * Keeps this session's ad stats, sent with the waterfall request and the tracking events.
 */
internal interface StatsRepository {
    fun updateStatsParams(statsParams: StatsParams)

    fun incrementRequestCount(placementId: String)

    fun addRequestRoundTripLatency(latency: Long)

    fun addWaterfallResult(result: StatsWaterfallResult)

    /**
     * The stats of a placement by AdStatsKeys, plus the device properties by Key.key() when
     * they are collected.
     */
    fun getAdStats(placementId: String, adType: AdType): Map<String, Any>
}
