/*
 * Holds the starting delay, growth multiplier and delay cap for retries.
 */
package com.drabenex.xmediator.core.domain.core

data class RetryLoadConfiguration(val initialDelay: Int, val multiplier: Float, val maxDelay: Int)
