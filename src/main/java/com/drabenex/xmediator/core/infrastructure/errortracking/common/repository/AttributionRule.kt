package com.drabenex.xmediator.core.infrastructure.errortracking.common.repository

/**
 * Code whose class name starts with packagePrefix belongs to owner.
 */
internal data class AttributionRule(val packagePrefix: String, val owner: String)
