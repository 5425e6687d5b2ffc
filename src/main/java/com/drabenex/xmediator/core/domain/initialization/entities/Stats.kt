package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * The stats section of the init answer.
 */
internal data class Stats(val params: StatsParams)
