package com.drabenex.xmediator.core.domain.buffer.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

/**
 * One placement the buffer keeps an ad loaded for.
 */
internal data class Placement(
    val placementId: String,
    val adType: AdType,
)
