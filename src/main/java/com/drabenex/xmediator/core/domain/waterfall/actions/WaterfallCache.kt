package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall

/**
 * The last waterfall the back end gave for each placement, for this session.
 */
internal interface WaterfallCache {
    fun get(placementId: String): Waterfall?

    fun put(placementId: String, waterfall: Waterfall)

    fun clear()
}
