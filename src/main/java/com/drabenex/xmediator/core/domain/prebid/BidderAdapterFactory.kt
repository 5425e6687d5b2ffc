/*
 * Hides the ad type behind one create call that takes the network, the slot and the consent
 * configuration.
 */
package com.drabenex.xmediator.core.domain.prebid

import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork

/**
 * Builds the client bidder adapter of one ad type.
 */
internal interface BidderAdapterFactory {
    /**
     * Returns an Either instead of throwing, so a slot the network can't serve comes back as an
     * AdapterLoadError.
     */
    fun create(
        clientBidderNetwork: ClientBidderNetwork,
        bidSlot: BidSlot,
        consentConfiguration: ConsentConfiguration
    ): Either<AdapterLoadError, BidderAdapter>
}
