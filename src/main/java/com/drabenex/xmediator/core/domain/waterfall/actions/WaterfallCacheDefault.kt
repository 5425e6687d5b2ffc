/*
 * Stores one waterfall per placement in a ConcurrentHashMap, so get, put and clear can be called
 * from different threads.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the waterfalls in memory.
 */
internal class WaterfallCacheDefault : WaterfallCache {

    private val waterfalls = ConcurrentHashMap<String, Waterfall>()

    /**
     * Returns null when nothing was put for the placement, or after clear.
     */
    override fun get(placementId: String): Waterfall? = waterfalls[placementId]

    override fun put(placementId: String, waterfall: Waterfall) {
        // A second put for the same placement replaces the earlier waterfall.
        waterfalls[placementId] = waterfall
    }

    override fun clear() = waterfalls.clear()
}
