package com.drabenex.xmediator.core.domain.prebid.entities

/**
 * The params (e.g. a bidder token) sent to the back end for its auction.
 */
data class ServerBidderAdapterResponse(
    val serverParams: Map<String, Any>,
)
