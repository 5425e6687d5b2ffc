/*
 * Merges one load's client and server bid results into a single PrebiddingResult for the waterfall
 * request. Each result becomes an InstanceResult success or failure, named after its partner.
 * Client results come first, then server results, each group in its own list order.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResult
import com.drabenex.xmediator.core.domain.core.Either

/**
 * Everything bidding gathered for one load, sent with the waterfall request.
 */
internal data class BidResult(
    val clientBidResults: List<ClientBidResult> = emptyList(),
    val serverBidResults: List<ServerBidResult> = emptyList(),
)

/**
 * Client and server results are concatenated, not interleaved. For example, two client results and
 * one server result give three entries: client, client, server.
 */
internal fun BidResult.toPrebiddingResult(): PrebiddingResult =
    PrebiddingResult(
        clientBidResults.map { it.toInstanceResult() } + serverBidResults.map { it.toInstanceResult() }
    )

/**
 * A success carries the bid's eCPM and a failure carries null. Both report initTime as latency, so
 * the network's init time is counted in.
 */
private fun ClientBidResult.toInstanceResult(): InstanceResult =
    when (val result = bidNetworkResult) {
        is Either.Success -> InstanceResult.Success(
            name = configuration.partnerName,
            ecpm = result.value.ecpm,
            latency = initTime.inMilliseconds(),
        )

        is Either.Error -> InstanceResult.Failure(
            name = configuration.partnerName,
            ecpm = null,
            latency = initTime.inMilliseconds(),
            error = result.error,
        )
    }

/**
 * Server bids have no eCPM on the device, so both branches report a null eCPM. Only the error
 * differs between them.
 */
private fun ServerBidResult.toInstanceResult(): InstanceResult =
    when (val result = serverBidResult) {
        is Either.Success -> InstanceResult.Success(
            name = partnerName,
            ecpm = null,
            latency = latency.inMilliseconds(),
        )

        is Either.Error -> InstanceResult.Failure(
            name = partnerName,
            ecpm = null,
            latency = latency.inMilliseconds(),
            error = result.error,
        )
    }
