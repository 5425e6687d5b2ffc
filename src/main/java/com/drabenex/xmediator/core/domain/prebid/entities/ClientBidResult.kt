package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either

/**
 * One slot's bid or its error. initTime is the network's init time plus the bid time.
 */
internal data class ClientBidResult(
    val configuration: ClientBidConfiguration,
    val bidNetworkResult: Either<InstanceError, ClientBid>,
    val initTime: Duration,
)
