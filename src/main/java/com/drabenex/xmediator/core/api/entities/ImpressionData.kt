package com.drabenex.xmediator.core.api.entities

/**
 * The ad shown: its placement, the waterfall it came from and the network that filled it.
 */
data class ImpressionData(
    val placementId: String,
    val waterfallId: String,
    val lifecycleId: String,
    val networkName: String,
    val ecpm: Double?,
    val creativeId: String?,
) {
    companion object {
        /**
         * Null when the load result has no successful instance.
         */
        fun from(loadResult: LoadResult, placementId: String): ImpressionData? =
            loadResult.instanceResults.filterIsInstance<InstanceResult.Success>().firstOrNull()?.let {
                ImpressionData(
                    placementId = placementId,
                    waterfallId = loadResult.waterfallId,
                    lifecycleId = loadResult.lifecycleId,
                    networkName = it.name,
                    ecpm = it.ecpm,
                    creativeId = it.creativeId,
                )
            }
    }
}
