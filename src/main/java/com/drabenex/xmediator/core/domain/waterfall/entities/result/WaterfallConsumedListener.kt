package com.drabenex.xmediator.core.domain.waterfall.entities.result

/**
 * Told when a loaded ad is taken for its show.
 */
internal fun interface WaterfallConsumedListener {
    fun consumed()
}
