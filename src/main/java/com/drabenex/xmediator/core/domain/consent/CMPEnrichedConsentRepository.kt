package com.drabenex.xmediator.core.domain.consent

/**
 * The consent the app declared, enriched with the strings a CMP keeps on the device.
 */
internal interface CMPEnrichedConsentRepository {
    suspend fun get(): CMPEnrichedConsent
}
