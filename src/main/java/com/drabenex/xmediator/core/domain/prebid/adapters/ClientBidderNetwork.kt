/*
 * Builds one bidder adapter per bid slot and ad type. Each call takes the slot's params and the
 * consent configuration, and gives an AdapterLoadError in place of an adapter when it can't build
 * one.
 */
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * A network that bids on the device, one bidder adapter per slot of the placement.
 */
internal interface ClientBidderNetwork {
    fun createInterstitialBidderAdapter(
        bidSlot: BidSlot,
        consentConfiguration: ConsentConfiguration
    ): Either<AdapterLoadError, BidderAdapter>

    fun createRewardedBidderAdapter(
        bidSlot: BidSlot,
        consentConfiguration: ConsentConfiguration
    ): Either<AdapterLoadError, BidderAdapter>

    /**
     * Banner also takes the size the bid is for. Unlike ServerBidderNetwork, no default exists
     * here, so every client bidder must implement it.
     */
    fun createBannerBidderAdapter(
        bannerSize: BannerSize,
        bidSlot: BidSlot,
        consentConfiguration: ConsentConfiguration
    ): Either<AdapterLoadError, BidderAdapter>
}
