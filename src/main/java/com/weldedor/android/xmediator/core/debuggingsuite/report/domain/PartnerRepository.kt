package com.weldedor.android.xmediator.core.debuggingsuite.report.domain

import com.drabenex.xmediator.core.domain.initialization.entities.Partner

/**
 * Keeps the partners of the last successful initialization.
 */
internal interface PartnerRepository {
    fun save(partners: List<Partner>)

    fun get(): List<Partner>
}
