package com.drabenex.xmediator.core.domain.stats

/**
 * The instance that filled a waterfall: its network, eCPM and load latency in milliseconds.
 */
internal data class StatsWaterfallResult(
    val placementId: String,
    val adType: String,
    val networkName: String,
    val ecpm: Double?,
    val latency: Long,
)
