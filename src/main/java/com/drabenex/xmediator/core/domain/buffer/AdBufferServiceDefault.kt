package com.drabenex.xmediator.core.domain.buffer

/**
 * The starting number of the retry exponent.
 */
private const val INITIAL_RETRY_EXPONENT = 0
