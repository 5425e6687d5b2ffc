/*
 * Groups the stored consent flags, the IAB consent strings read from preferences and the economic
 * area. Every field has a default.
 */
package com.drabenex.xmediator.core.domain.consent

import com.drabenex.xmediator.core.api.entities.ConsentInformation

data class CMPEnrichedConsent(
    val consentInformation: ConsentInformation = ConsentInformation(),
    val consentString: String? = null,
    val usPrivacyString: String? = null,
    val economicArea: EconomicArea? = null,
)
