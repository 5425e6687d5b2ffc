package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.consent.EconomicArea
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration

/**
 * Entity that represents a service response.
 */
internal data class InitResponse(
    val sessionId: String,
    val partners: List<Partner>,
    val initTimeout: Long,
    val auctionTimeout: Long,
    val stats: Stats,
    val retryLoadConfiguration: RetryLoadConfiguration?,
    val economicArea: EconomicArea?,
    val bufferConfiguration: BufferConfiguration?,
    val remoteConfig: Map<String, Any>,
    val enableLocalLogs: Boolean,
    val isTestDevice: Boolean
)
