package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.LoadResult

/**
 * Where a waterfall's instances came from.
 */
enum class WaterfallType(val value: String) {
    WATERFALL("waterfall"),
    FAST_FIRST_IMPRESSION("fast_first_impression"),
}

/**
 * What the extra instances of a load result are: after an update, the results of the first pass,
 * whose ad was replaced.
 */
enum class ExtraInstanceType(val value: String) {
    NONE("none"),
    UPDATE("update"),
}

/**
 * The outcome of one load: the waterfall, each of its instances in order and what the tracking
 * events of this ad carry.
 */
data class InternalLoadResult(
    val waterfallId: String,
    val lifecycleId: String,
    val instances: List<InternalInstanceResult>,
    val extras: Map<String, Any> = emptyMap(),
    val stats: Map<String, Any> = emptyMap(),
    val customProperties: CustomProperties = CustomProperties(),
    val notifyParams: Map<String, Any>? = null,
    val adConfiguration: AdConfiguration? = null,
    val extraInstances: List<InternalInstanceResult> = emptyList(),
    val extraInstanceType: ExtraInstanceType = ExtraInstanceType.NONE,
    val waterfallType: WaterfallType = WaterfallType.WATERFALL,
) {
    /**
     * The 0-based position of the instance that filled, or null when none did.
     */
    val winnerInstancePosition: Int?
        get() = instances.indexOfFirst { it is InternalInstanceResult.Success }.takeIf { it >= 0 }

    fun successResultOrNull(): InternalInstanceResult.Success? =
        instances.firstNotNullOfOrNull { it as? InternalInstanceResult.Success }
}

internal fun InternalLoadResult.toPublic(): LoadResult =
    LoadResult(
        waterfallId = waterfallId,
        lifecycleId = lifecycleId,
        instanceResults = instances.map { it.toPublic() },
        extras = extras,
    )
