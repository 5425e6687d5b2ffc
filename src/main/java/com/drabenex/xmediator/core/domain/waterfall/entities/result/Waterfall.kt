package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration

/**
 * The back end's answer to a waterfall request. confidenceTimeout is in milliseconds,
 * Long.MAX_VALUE when the back end sets none; after it, instances whose confidence is below
 * confidenceThreshold are skipped.
 */
internal data class Waterfall(
    val id: String,
    val lifecycleId: String,
    val instances: List<WaterfallAdapterConfiguration>,
    val confidenceTimeout: Long,
    val confidenceThreshold: Int,
    val autoRefresh: Long?,
    val notifyParams: Map<String, Any>?,
)
