package com.drabenex.xmediator.core.domain.waterfall.entities.bid

import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork

/**
 * The slots one client bidder partner bids on for a placement. initTime is the partner's init
 * time in milliseconds.
 */
internal data class ClientBidSlotWrapper(
    val bidSlots: List<BidSlot>,
    val partner: Partner,
    val clientBidderNetwork: ClientBidderNetwork,
    val initTime: Long,
)
