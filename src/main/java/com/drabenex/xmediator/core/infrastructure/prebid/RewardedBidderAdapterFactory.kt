/*
 * Makes the client bidder adapter for rewarded slots from the given network.
 */
package com.drabenex.xmediator.core.infrastructure.prebid

import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork

/**
 * Carries no size and holds no state, like the interstitial factory.
 */
internal class RewardedBidderAdapterFactory : BidderAdapterFactory {
    /**
     * Only bidSlot and consentConfiguration are passed on; any AdapterLoadError comes back
     * unchanged.
     */
    override fun create(
        clientBidderNetwork: ClientBidderNetwork,
        bidSlot: BidSlot,
        consentConfiguration: ConsentConfiguration
    ): Either<AdapterLoadError, BidderAdapter> =
        clientBidderNetwork.createRewardedBidderAdapter(bidSlot, consentConfiguration)
}
