package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either

/**
 * One server bidder partner's params or its error, and the time it took.
 */
internal data class ServerBidResult(
    val partnerId: String,
    val partnerName: String,
    val serverBidResult: Either<InstanceError, ServerBidderAdapterResponse>,
    val latency: Duration,
)
