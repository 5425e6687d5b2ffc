package com.drabenex.xmediator.core.api.entities

/**
 * Why one waterfall instance or one bidder gave no ad.
 */
sealed class InstanceError {
    data object Timeout : InstanceError()

    data object Initialization : InstanceError()

    data object InvalidConfiguration : InstanceError()

    data class RequestFailed(val code: Int? = null, val message: String? = null) : InstanceError()

    data class Skipped(val reason: String) : InstanceError()
}
