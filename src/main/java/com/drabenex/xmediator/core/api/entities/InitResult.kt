package com.drabenex.xmediator.core.api.entities

/**
 * The outcome of XMediatorSdk.initialize, given once to its initCallback.
 */
sealed class InitResult {
    data object Success : InitResult()

    data class Error(val cause: String) : InitResult()
}
