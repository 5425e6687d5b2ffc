/*
 * Keeps in memory the partner list of the last save; get returns an empty list until save is
 * called, and each save replaces the previous list whole.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.PartnerRepository

internal class InMemoryPartnerRepository : PartnerRepository {

    private var partners: List<Partner> = emptyList()

    override fun save(partners: List<Partner>) {
        this.partners = partners
    }

    override fun get(): List<Partner> = partners
}
