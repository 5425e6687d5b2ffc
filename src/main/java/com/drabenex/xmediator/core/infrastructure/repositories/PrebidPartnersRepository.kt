package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode

/**
 * Keeps the partners of the last init answer that take part in bidding.
 */
internal class PrebidPartnersRepository {

    @Volatile
    var partners: List<Partner> = emptyList()
        private set

    fun save(partners: List<Partner>) {
        this.partners = partners.filter { it.mode != PartnerMode.WATERFALL }
    }
}
