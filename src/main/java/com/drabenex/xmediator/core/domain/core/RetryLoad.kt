package com.drabenex.xmediator.core.domain.core

import kotlin.math.min

/**
 * Each retry waits longer than the last until maxDelay; reset() returns to initialDelay.
 */
internal class RetryLoad(
    private val configuration: RetryLoadConfiguration,
    private val timer: AppVisibilityAwareTimer,
) {
    private var delay: Long = 0

    operator fun invoke(callback: () -> Unit) {
        calculateNextDelay()
        timer.schedule(delay, callback)
    }

    // Starts at the initial delay, then grows by the multiplier, capped at the max delay
    private fun calculateNextDelay() {
        // Zero marks the first attempt or the first after reset().
        delay = if (delay == 0L) configuration.initialDelay.toLong() else (configuration.multiplier * delay).toLong()
        // With initial 1000, multiplier 2, max 5000, delays run 1000, 2000, 4000, 5000, 5000.
        delay = min(delay, configuration.maxDelay.toLong())
    }

    fun reset() {
        timer.cancel()
        delay = 0
    }
}
