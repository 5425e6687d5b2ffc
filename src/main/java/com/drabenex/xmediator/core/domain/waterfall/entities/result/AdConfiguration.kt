package com.drabenex.xmediator.core.domain.waterfall.entities.result

/**
 * Settings of the loaded ad: the banner autorefresh and the impression timeout, both in
 * milliseconds, null when the back end gives none.
 */
data class AdConfiguration(
    val autoRefresh: Long?,
    val impressionTimeout: Long?,
)
