/*
 * Copies consent values into partner parameter maps under fixed keys. Values that are null are
 * left out.
 */
package com.drabenex.xmediator.core.domain.consent

import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner

internal fun InitPartner.addConsentInformation(consent: CMPEnrichedConsent): InitPartner {
    // Only params changes; the rest of the InitPartner is copied as it is.
    return copy(params = params.putConsent(consent))
}

internal fun Map<String, Any>.putConsent(consent: CMPEnrichedConsent): Map<String, Any> {
    // Works on a copy, so the receiver map is not changed. Existing entries with the same keys are
    // overwritten.
    val updatedParams = toMutableMap()
    consent.consentInformation.hasUserConsent?.let {
        updatedParams[KEY_HAS_USER_CONSENT] = it
    }
    consent.consentInformation.doNotSell?.let {
        updatedParams[KEY_DO_NOT_SELL] = it
    }
    consent.economicArea?.let {
        // The area's value is stored, not the EconomicArea object itself.
        updatedParams[KEY_ECONOMIC_AREA] = it.value
    }
    return updatedParams
}

private const val KEY_HAS_USER_CONSENT: String = "com_drabenex_xmediator_has_user_consent"
private const val KEY_DO_NOT_SELL: String = "com_drabenex_xmediator_do_not_sell"
private const val KEY_ECONOMIC_AREA: String = "com_drabenex_xmediator_economic_area"
