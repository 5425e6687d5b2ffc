package com.weldedor.android.xmediator.core.domain.context

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps, per placement, the eCPM of the last impression notified to the app. The fast-first-impression
 * waterfall reads it back to tell which instances to try first.
 */
class NotifiedEcpmService {

    private val ecpmByPlacement = ConcurrentHashMap<String, Double>()

    internal fun save(placementId: String, ecpm: Double) {
        ecpmByPlacement[placementId] = ecpm
    }

    internal fun get(placementId: String): Double? = ecpmByPlacement[placementId]
}
