package com.drabenex.xmediator.core.domain.consent

/**
 * The economic area the back end places the user in, e.g. "eea"; value is sent to the networks
 * and the back end as it came.
 */
data class EconomicArea(val value: String)
