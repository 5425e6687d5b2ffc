package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * The ad stats of a placement are taken over its latest maxWaterfallResults waterfall results.
 */
internal data class StatsParams(val maxWaterfallResults: Int = DEFAULT_MAX_WATERFALL_RESULTS) {
    companion object {
        const val DEFAULT_MAX_WATERFALL_RESULTS = 10
    }
}
