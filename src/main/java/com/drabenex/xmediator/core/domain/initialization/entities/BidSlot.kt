package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * One slot a client bidder bids on for a placement; params are what its bidder adapter needs.
 */
internal data class BidSlot(
    val id: String,
    val params: Map<String, Any>,
)
