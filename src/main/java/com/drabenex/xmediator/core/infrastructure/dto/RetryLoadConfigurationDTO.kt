/*
 * Holds the retry-on-load settings read from JSON and converts them into the domain
 * RetryLoadConfiguration.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.google.gson.annotations.SerializedName

internal data class RetryLoadConfigurationDTO(
    @SerializedName("initial_delay") val initialDelay: Int,
    @SerializedName("multiplier") val multiplier: Float,
    @SerializedName("max_delay") val maxDelay: Int,
) {
    /**
     * Copies initial delay, multiplier and max delay unchanged, applying no bounds or validation.
     */
    fun toRetryLoadConfiguration() = RetryLoadConfiguration(
        initialDelay = initialDelay,
        multiplier = multiplier,
        maxDelay = maxDelay,
    )
}
