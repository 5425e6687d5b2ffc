package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * initTimeout bounds, in milliseconds, each network's initialization.
 */
internal data class InitParams(val initTimeout: Long)
