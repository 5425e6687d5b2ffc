package com.drabenex.xmediator.core.domain.prebid.entities

/**
 * A network's bid. serverParams go to the back end with the bid; localParams can't leave the
 * device and are kept by LocalParamsPrebidRepository. trackName, when given, names the bidder in
 * the results instead of the partner name.
 */
data class BidderAdapterResponse(
    val ecpm: Double,
    val serverParams: Map<String, Any> = emptyMap(),
    val localParams: Map<String, Any> = emptyMap(),
    val trackName: String? = null,
)
