/*
 * Defines storage for the consent flags and the economic area. The two are read and written
 * separately.
 */
package com.drabenex.xmediator.core.domain.consent

import com.drabenex.xmediator.core.api.entities.ConsentInformation

interface ConsentInformationRepository {
    fun save(consentInformation: ConsentInformation)

    fun get(): ConsentInformation

    fun getEconomicArea(): EconomicArea?

    fun updateEconomicArea(economicArea: EconomicArea)
}
