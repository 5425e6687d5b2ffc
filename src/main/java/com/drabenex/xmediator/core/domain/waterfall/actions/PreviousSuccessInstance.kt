package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.core.Duration

/**
 * Succeeded instance data to avoid re-instance creation
 */
internal data class PreviousSuccessInstance(
    val configuration: WaterfallAdapterConfiguration,
    val adapter: Loadable,
    val latency: Duration,
)
