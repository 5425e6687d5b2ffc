package com.drabenex.xmediator.core.infrastructure.dto

import com.google.gson.annotations.SerializedName

/**
 * Settings of the waterfall requests' circuit breaker; times are in milliseconds.
 * The circuit opens when failureThresholdToOpenCircuit of the last maxRequestsWhenClosed requests
 * failed within intervalToOpenCircuitMs. After delayToHalfOpenCircuitMs it half-opens and lets up
 * to maxRequestsWhenHalfOpen requests through: successThresholdToCloseCircuit successes close it,
 * one failure opens it again. A request that takes longer than requestTimeoutMs fails.
 */
internal data class CircuitBreakerConfigurationDTO(
    @SerializedName("is_enabled") val isEnabled: Boolean,
    @SerializedName("request_timeout_ms") val requestTimeoutMs: Int,
    @SerializedName("max_requests_when_closed") val maxRequestsWhenClosed: Int,
    @SerializedName("max_requests_when_half_open") val maxRequestsWhenHalfOpen: Int,
    @SerializedName("failure_threshold_to_open_circuit") val failureThresholdToOpenCircuit: Int,
    @SerializedName("interval_to_open_circuit_ms") val intervalToOpenCircuitMs: Int,
    @SerializedName("success_threshold_to_close_circuit") val successThresholdToCloseCircuit: Int,
    @SerializedName("delay_to_half_open_circuit_ms") val delayToHalfOpenCircuitMs: Int,
)
