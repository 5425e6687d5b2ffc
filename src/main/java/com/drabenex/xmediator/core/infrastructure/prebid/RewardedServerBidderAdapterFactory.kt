/*
 * Picks the server bidder adapter for rewarded slots, which the network gives through its video
 * server bidder adapter.
 */
package com.drabenex.xmediator.core.infrastructure.prebid

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork

/**
 * Holds no state, so one instance can serve any number of calls.
 */
internal class RewardedServerBidderAdapterFactory : ServerBidderAdapterFactory {
    /**
     * Returns the network's Either unchanged, error included.
     */
    override fun create(serverBidderNetwork: ServerBidderNetwork): Either<AdapterLoadError, ServerBidderAdapter> =
        serverBidderNetwork.createVideoServerBidderAdapter()
}
