package com.drabenex.xmediator.mediation.facebook

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse

/**
 * Gives the network's bidder token as the buyer id of a server bid. A missing or blank token is an
 * Initialization error.
 */
internal class FacebookServerBidderAdapter(
    private val network: XMediatorFacebookMediationNetwork,
) : ServerBidderAdapter {

    override suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
        val bidderToken = network.bidderTokenProviderCache.getBidderToken()
        return if (!bidderToken.isNullOrBlank())
            ServerBidderAdapterResponse(mapOf("buyer_uid" to bidderToken)).success()
        else
            AdapterLoadError.Initialization.error()
    }
}
