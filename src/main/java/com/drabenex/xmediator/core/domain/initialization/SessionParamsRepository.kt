/*
 * Holds a session's state as read-write properties, which callers set and read through
 * implementations. getBiddingPartners is computed from partners on each call and keeps only
 * partners whose mode is client or server bidding, so reassigning partners changes its next
 * result.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.InitParams
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams

/**
 * Holds the session params.
 */
internal interface SessionParamsRepository {

    var initParams: InitParams
    var sessionId: String
    /**
     * Partners in every mode are kept here, and getBiddingPartners filters them.
     */
    var partners: List<Partner>
    var statsParams: StatsParams
    /**
     * How long, in milliseconds, the client bids of an auction may take.
     */
    var clientBidTimeout: Long

    // region Retry Strategies
    var retryLoadConfiguration: RetryLoadConfiguration?
    var fullscreenAdsRetryConfiguration: RetryLoadConfiguration
    // endregion

    fun getBiddingPartners(): List<Partner> =
        partners.filter { p ->
            p.mode == PartnerMode.CLIENT_BIDDING || p.mode == PartnerMode.SERVER_BIDDING
        }

}
