package com.drabenex.xmediator.core.domain.waterfall

/**
 * The state of the waterfall requests' circuit breaker. Closed lets every request through, Open
 * lets none through, HalfOpen lets a few through to test whether the back end is back.
 */
internal sealed class CircuitBreakerState {
    object Closed : CircuitBreakerState()

    data class Open(val openedAt: Long) : CircuitBreakerState()

    data class HalfOpen(val requests: Int, val successes: Int) : CircuitBreakerState()
}

/**
 * Keeps the circuit breaker's state and the outcomes of the recent requests made while closed.
 * Times are in milliseconds.
 */
internal interface CircuitBreakerRepository {
    var state: CircuitBreakerState

    /**
     * The times at which the recent requests ended, and whether each failed; oldest first.
     */
    val recentResults: List<Pair<Long, Boolean>>

    fun addResult(time: Long, failed: Boolean, maxResults: Int)

    fun clearResults()
}
