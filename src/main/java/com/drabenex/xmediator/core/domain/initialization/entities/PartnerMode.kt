package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * How a partner takes part in the auction; a partner whose mode the SDK doesn't know is WATERFALL.
 */
internal enum class PartnerMode {
    WATERFALL,
    CLIENT_BIDDING,
    SERVER_BIDDING,
    CLIENT_AGGREGATOR
}
