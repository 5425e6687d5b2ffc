/*
 * Wraps another WaterfallRepository with a circuit breaker whose state is kept in
 * CircuitBreakerRepository. Each find reads the configuration and asks acquire for a slot. It then
 * runs the wrapped request on the IO dispatcher under a timeout and hands the outcome to record,
 * which may open or close the circuit. acquire, record and release take the same mutex, so state
 * changes from concurrent requests do not interleave. Closed lets every request through, Open
 * refuses requests until a delay passes, and HalfOpen lets a limited number of trial requests
 * through.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.StandardClockTimeProvider
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.waterfall.CircuitBreakerRepository
import com.drabenex.xmediator.core.domain.waterfall.CircuitBreakerState
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends waterfall requests through a circuit breaker (see CircuitBreakerConfigurationDTO), so that
 * a failing back end is not asked again and again. The configuration is read on every request.
 */
internal class WaterfallRepositoryWithCircuitBreaker(
    private val coroutineDispatchers: CoroutineDispatchers,
    private val repository: WaterfallRepository,
    private val circuitBreakerConfigurationOverTimeProvider: () -> CircuitBreakerConfigurationDTO,
    private val circuitBreakerRepository: CircuitBreakerRepository,
    private val timeProvider: TimeProvider = StandardClockTimeProvider(),
) : WaterfallRepository {

    /**
     * Guards each read-modify-write of the breaker state. The wrapped request runs outside the
     * lock, so requests still run in parallel.
     */
    private val mutex = Mutex()

    override suspend fun find(waterfallRequest: WaterfallRequest): Either<HttpError, Waterfall> {
        val configuration = circuitBreakerConfigurationOverTimeProvider()
        // With the breaker off, the request goes straight through: no IO switch, no timeout, and
        // nothing is recorded.
        if (!configuration.isEnabled) return repository.find(waterfallRequest)

        if (!acquire(configuration)) {
            XMediatorLogger.info(Category.waterfall) { "Circuit breaker open: waterfall request for ${waterfallRequest.placementId} not sent" }
            return HttpError.Unexpected("Circuit breaker open").error()
        }
        val result = try {
            withContext(coroutineDispatchers.io) {
                // A request that runs past requestTimeoutMs gives null, which becomes a
                // NetworkError and counts as a failure.
                withTimeoutOrNull(configuration.requestTimeoutMs.toLong()) { repository.find(waterfallRequest) }
            } ?: HttpError.NetworkError("Waterfall request timed out after ${configuration.requestTimeoutMs} ms").error()
        } catch (exception: CancellationException) {
            // NonCancellable lets the mutex be taken although the coroutine is already cancelled.
            // A cancelled request is recorded as neither a success nor a failure.
            withContext(NonCancellable) { release() }
            throw exception
        }
        // Any Either.Error counts as a failure, a server error from the wrapped repository
        // included.
        record(configuration, failed = result is Either.Error)
        return result
    }

    /**
     * Whether a request may be sent now. An open circuit half-opens once its delay has passed.
     */
    private suspend fun acquire(configuration: CircuitBreakerConfigurationDTO): Boolean = mutex.withLock {
        val now = timeProvider.nowInMilliseconds()
        when (val state = circuitBreakerRepository.state) {
            CircuitBreakerState.Closed -> true
            is CircuitBreakerState.Open ->
                if (now - state.openedAt >= configuration.delayToHalfOpenCircuitMs) {
                    XMediatorLogger.debug(Category.waterfall) { "Circuit breaker half-open" }
                    circuitBreakerRepository.state = CircuitBreakerState.HalfOpen(requests = 1, successes = 0)
                    true
                } else {
                    false
                }

            is CircuitBreakerState.HalfOpen ->
                if (state.requests < configuration.maxRequestsWhenHalfOpen) {
                    circuitBreakerRepository.state = state.copy(requests = state.requests + 1)
                    true
                } else {
                    false
                }
        }
    }

    private suspend fun record(configuration: CircuitBreakerConfigurationDTO, failed: Boolean) = mutex.withLock {
        val now = timeProvider.nowInMilliseconds()
        when (val state = circuitBreakerRepository.state) {
            CircuitBreakerState.Closed -> {
                circuitBreakerRepository.addResult(now, failed, configuration.maxRequestsWhenClosed)
                // Only failures within intervalToOpenCircuitMs of now count. E.g. with 60000, a
                // failure at 0 no longer counts at 60001.
                val recentFailures = circuitBreakerRepository.recentResults.count { (time, hasFailed) ->
                    hasFailed && now - time <= configuration.intervalToOpenCircuitMs
                }
                // Only a failing request can open the circuit, so a success never trips it, even
                // when older failures still reach the threshold.
                if (failed && recentFailures >= configuration.failureThresholdToOpenCircuit) open(now)
            }

            is CircuitBreakerState.HalfOpen ->
                if (failed) {
                    // A single failed trial reopens the circuit, and the delay restarts from now.
                    open(now)
                } else if (state.successes + 1 >= configuration.successThresholdToCloseCircuit) {
                    XMediatorLogger.debug(Category.waterfall) { "Circuit breaker closed" }
                    circuitBreakerRepository.clearResults()
                    circuitBreakerRepository.state = CircuitBreakerState.Closed
                } else {
                    circuitBreakerRepository.state = state.copy(successes = state.successes + 1)
                }

            // A request sent before the circuit opened changes nothing.
            is CircuitBreakerState.Open -> Unit
        }
    }

    private fun open(now: Long) {
        XMediatorLogger.info(Category.waterfall) { "Circuit breaker open" }
        // Clearing the results means a later Closed period counts failures from zero.
        circuitBreakerRepository.clearResults()
        circuitBreakerRepository.state = CircuitBreakerState.Open(openedAt = now)
    }

    /**
     * A half-open request that was cancelled gives its place back.
     */
    private suspend fun release() = mutex.withLock {
        val state = circuitBreakerRepository.state
        // The requests > 0 check keeps the count from going negative. In any other state nothing
        // is given back.
        if (state is CircuitBreakerState.HalfOpen && state.requests > 0) {
            circuitBreakerRepository.state = state.copy(requests = state.requests - 1)
        }
    }
}
