package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * What a network is initialized with: its partner params, with consent put in when it comes from
 * the initialization.
 */
internal data class InitPartner(
    val id: String,
    val name: String,
    val params: Map<String, Any>,
)
