/*
 * Identifies one client bidder by its partner id and name, and the bid slot it bids for.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot

internal data class ClientBidConfiguration(
    val partnerId: String,
    val partnerName: String,
    val slot: BidSlot,
)
