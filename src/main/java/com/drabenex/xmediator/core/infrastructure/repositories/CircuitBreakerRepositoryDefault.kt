package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.waterfall.CircuitBreakerRepository
import com.drabenex.xmediator.core.domain.waterfall.CircuitBreakerState

/**
 * Keeps the circuit breaker's state in memory, for the life of the process.
 */
internal class CircuitBreakerRepositoryDefault : CircuitBreakerRepository {

    @Volatile
    override var state: CircuitBreakerState = CircuitBreakerState.Closed

    private val results = ArrayDeque<Pair<Long, Boolean>>()

    override val recentResults: List<Pair<Long, Boolean>>
        get() = synchronized(results) { results.toList() }

    /**
     * Only the last maxResults outcomes are kept.
     */
    override fun addResult(time: Long, failed: Boolean, maxResults: Int) {
        synchronized(results) {
            results.addLast(time to failed)
            while (results.size > maxResults) results.removeFirst()
        }
    }

    override fun clearResults() {
        synchronized(results) { results.clear() }
    }
}
