/*
 * Like the client factory, but a server bidder adapter needs only the network, with no slot or
 * consent.
 */
package com.drabenex.xmediator.core.domain.prebid

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork

/**
 * Builds the server bidder adapter of one ad type.
 */
internal interface ServerBidderAdapterFactory {
    fun create(serverBidderNetwork: ServerBidderNetwork): Either<AdapterLoadError, ServerBidderAdapter>
}
