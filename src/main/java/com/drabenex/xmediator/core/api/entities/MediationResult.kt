package com.drabenex.xmediator.core.api.entities

/**
 * The outcome of one network's initialization, given to the mediationCallback once per network.
 */
sealed class MediationResult {
    abstract val name: String

    data class Success(override val name: String) : MediationResult()

    data class Failure(override val name: String, val cause: String) : MediationResult()
}
