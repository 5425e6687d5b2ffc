/*
 * Models each instance's outcome as a sealed hierarchy, in which every case carries
 * InstanceInformation. Only the attempted cases, Success and Failure, carry a latency. toPublic
 * maps each case onto the public InstanceResult, turning latency into milliseconds and leaving out
 * the instance id and any adapterLoadError.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * ecpm is null for an instance that has no price.
 * WaterfallAdapterConfiguration.toInstanceInformation builds this value from a configuration.
 */
data class InstanceInformation(
    val id: String,
    val name: String,
    val ecpm: Double?,
)

/**
 * What happened to one waterfall instance during a load.
 */
sealed class InternalInstanceResult {
    abstract val information: InstanceInformation

    /**
     * Being sealed lets a when over Success and Failure stay exhaustive without an else branch.
     */
    sealed class Attempted : InternalInstanceResult() {
        abstract val latency: Duration
    }

    /**
     * creativeId defaults to null when the network reports none.
     */
    data class Success(
        override val information: InstanceInformation,
        override val latency: Duration,
        val creativeId: String? = null,
    ) : Attempted()

    /**
     * adapterLoadError is the network's own error; it is null for an instance that was skipped.
     */
    data class Failure(
        override val information: InstanceInformation,
        override val latency: Duration,
        val error: InstanceError,
        val adapterLoadError: AdapterLoadError? = null,
    ) : Attempted()

    /**
     * Not tried, because an earlier instance filled.
     */
    data class Unused(
        override val information: InstanceInformation,
    ) : InternalInstanceResult()
}

/**
 * The when has no else branch, so adding another subclass means adding a branch here.
 */
internal fun InternalInstanceResult.toPublic(): InstanceResult = when (this) {
    is InternalInstanceResult.Success -> InstanceResult.Success(
        name = information.name,
        ecpm = information.ecpm,
        latency = latency.inMilliseconds(),
        creativeId = creativeId,
    )

    is InternalInstanceResult.Failure -> InstanceResult.Failure(
        name = information.name,
        ecpm = information.ecpm,
        latency = latency.inMilliseconds(),
        error = error,
    )

    is InternalInstanceResult.Unused -> InstanceResult.Unused(
        name = information.name,
        ecpm = information.ecpm,
    )
}
