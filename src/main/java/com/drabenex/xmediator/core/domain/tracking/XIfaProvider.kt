package com.drabenex.xmediator.core.domain.tracking

/**
 * The device's advertising id (IFA) and the install id the SDK keeps for itself (xIFA).
 */
interface XIfaProvider {
    /**
     * Null when the advertising id can't be read or the user limited ad tracking.
     */
    suspend fun getIfa(): String?

    suspend fun isLimitAdTrackingEnabled(): Boolean

    /**
     * Made once per install and kept across launches.
     */
    suspend fun getXIfa(): String
}
