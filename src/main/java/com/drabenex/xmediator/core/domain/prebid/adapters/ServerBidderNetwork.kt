package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * A network whose bids are run by the back end from the params its server bidder adapters give.
 * Video is the rewarded ad type.
 */
interface ServerBidderNetwork {
    fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>

    fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>

    /**
     * A network that doesn't bid on banners keeps this default.
     */
    fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        error(AdapterLoadError.InvalidConfiguration)
}
