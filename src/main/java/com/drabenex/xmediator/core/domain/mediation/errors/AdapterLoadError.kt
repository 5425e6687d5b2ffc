package com.drabenex.xmediator.core.domain.mediation.errors

import com.drabenex.xmediator.core.api.entities.InstanceError

sealed class AdapterLoadError {
    /**
     * The network answered the load with an error; code and message are the network's own.
     */
    data class RequestFailed(
        val code: Int? = null,
        val message: String? = null,
    ) : AdapterLoadError()

    /**
     * The instance params, or the network class, can't give an adapter.
     */
    data object InvalidConfiguration : AdapterLoadError()

    /**
     * The network SDK failed to initialize.
     */
    data object Initialization : AdapterLoadError()

    /**
     * The network gave no answer within the instance timeout.
     */
    data object Timeout : AdapterLoadError()

    /**
     * The instance was not tried, for the given reason.
     */
    data class Skipped(val reason: String) : AdapterLoadError()
}

fun AdapterLoadError.toInstanceError(): InstanceError = when (this) {
    is AdapterLoadError.RequestFailed -> InstanceError.RequestFailed(code, message)
    AdapterLoadError.InvalidConfiguration -> InstanceError.InvalidConfiguration
    AdapterLoadError.Initialization -> InstanceError.Initialization
    AdapterLoadError.Timeout -> InstanceError.Timeout
    is AdapterLoadError.Skipped -> InstanceError.Skipped(reason)
}
