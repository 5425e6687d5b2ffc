/*
 * A client bid's price and the params sent to the back end with it.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

data class ClientBid(
    val ecpm: Double,
    val serverParams: Map<String, Any>,
)
