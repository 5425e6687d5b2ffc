/*
 * Keeps consent information and the economic area in memory only. Each save or update replaces the
 * old value.
 */
package com.drabenex.xmediator.core.domain.consent

import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class InMemoryConsentInformationRepository : ConsentInformationRepository {

    private var consentInformation: ConsentInformation? = null

    private var economicArea: EconomicArea? = null

    override fun save(consentInformation: ConsentInformation) {
        // The whole object is logged before it is stored.
        XMediatorLogger.info(Category.init) { "Consent: $consentInformation" }
        this.consentInformation = consentInformation
    }

    /**
     * The toggle is checked on every read. Disabling it hides a saved value without clearing it.
     */
    override fun get(): ConsentInformation {
        if (!XMediatorToggles.isConsentInformationEnabled()) {
            return ConsentInformation()
        }
        // If nothing has been saved, the default ConsentInformation is returned instead of null.
        return consentInformation ?: ConsentInformation()
    }

    override fun getEconomicArea(): EconomicArea? {
        return economicArea
    }

    override fun updateEconomicArea(economicArea: EconomicArea) {
        this.economicArea = economicArea
    }
}
