package com.drabenex.xmediator.core.domain.core

import android.os.SystemClock

interface TimeProvider {
    fun nowInMilliseconds(): Long
}

/**
 * Wall-clock time; it jumps when the user or the network changes the clock.
 */
class StandardClockTimeProvider : TimeProvider {
    override fun nowInMilliseconds(): Long = System.currentTimeMillis()
}

/**
 * Milliseconds since boot, not counting deep sleep; it never jumps, so it suits latency measurement.
 */
class UptimeClockTimeProvider : TimeProvider {
    override fun nowInMilliseconds(): Long = SystemClock.uptimeMillis()
}
