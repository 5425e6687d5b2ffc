/*
 * Makes the client bidder adapter for banner slots by asking the given network for its banner
 * adapter.
 */
package com.drabenex.xmediator.core.infrastructure.prebid

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.banner.toBannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork

/**
 * bannerSize is fixed per factory and turned into the domain banner size on every create call; the
 * interstitial and rewarded factories take no size.
 */
internal class BannerBidderAdapterFactory(private val bannerSize: Banner.Size) : BidderAdapterFactory {
    /**
     * The network's Either is passed through as is, so a load error reaches the caller unchanged.
     */
    override fun create(
        clientBidderNetwork: ClientBidderNetwork,
        bidSlot: BidSlot,
        consentConfiguration: ConsentConfiguration
    ): Either<AdapterLoadError, BidderAdapter> =
        clientBidderNetwork.createBannerBidderAdapter(bannerSize.toBannerSize(), bidSlot, consentConfiguration)
}
