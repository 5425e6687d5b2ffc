package com.drabenex.xmediator.core.api.entities

/**
 * The client and server bids gathered before the waterfall request.
 */
data class PrebiddingResult(val bidResults: List<InstanceResult>)
