package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * A network of the init answer. classname names its MediationNetwork class; bidConfig maps a
 * placement id to the slots the partner bids on there, and is null for a partner that doesn't bid.
 */
internal data class Partner(
    val id: String,
    val name: String,
    val classname: String,
    val mode: PartnerMode,
    val params: Map<String, Any>,
    val bidConfig: Map<String, List<BidSlot>>?,
)

/**
 * A client bidder is initialized with its partner params as they came, without consent.
 */
internal fun Partner.toInitClientBidderPartner() = InitPartner(id = id, name = name, params = params)
