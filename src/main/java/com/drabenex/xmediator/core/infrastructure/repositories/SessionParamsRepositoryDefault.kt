package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.InitParams
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams

/**
 * The params of this session, filled from each init answer. Until the first answer is stored,
 * sessionId is empty and initParams unset.
 */
internal object SessionParamsRepositoryDefault : SessionParamsRepository {

    override lateinit var initParams: InitParams
    override var sessionId: String = ""

    @Volatile
    override var partners: List<Partner> = emptyList()
    override var statsParams: StatsParams = StatsParams()
    override var clientBidTimeout: Long = 0

    override var retryLoadConfiguration: RetryLoadConfiguration? = null

    /**
     * The answer's retry configuration when it has one, else this default: 1 s, doubling up to 5 s.
     */
    override var fullscreenAdsRetryConfiguration: RetryLoadConfiguration =
        RetryLoadConfiguration(initialDelay = 1000, multiplier = 2f, maxDelay = 5000)
}
