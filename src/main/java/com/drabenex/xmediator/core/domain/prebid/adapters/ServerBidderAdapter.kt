package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse

/**
 * Gives the params (e.g. a bidder token) the back end needs to run the network's auction itself.
 */
interface ServerBidderAdapter {
    suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse>
}
