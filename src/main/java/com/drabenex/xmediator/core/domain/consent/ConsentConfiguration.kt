/*
 * Reduces an enriched consent to the user-consent flag, the do-not-sell flag and the economic
 * area. The consent strings are dropped.
 */
package com.drabenex.xmediator.core.domain.consent

class ConsentConfiguration private constructor(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val economicArea: EconomicArea?
) {
    companion object {

        /**
         * The constructor is private, so this method is the only way to build one.
         */
        fun from(cmpEnrichedConsent: CMPEnrichedConsent) = ConsentConfiguration(
            hasUserConsent = cmpEnrichedConsent.consentInformation.hasUserConsent,
            doNotSell = cmpEnrichedConsent.consentInformation.doNotSell,
            economicArea = cmpEnrichedConsent.economicArea
        )
    }
}
