package com.drabenex.xmediator.core.api.entities

/**
 * What a load tried: the waterfall, each of its instances in order, and the extras the back end
 * or the SDK added.
 */
data class LoadResult(
    val waterfallId: String,
    val lifecycleId: String,
    val instanceResults: List<InstanceResult>,
    val extras: Map<String, Any> = emptyMap(),
)
