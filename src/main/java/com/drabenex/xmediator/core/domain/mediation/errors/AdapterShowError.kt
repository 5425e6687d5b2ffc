package com.drabenex.xmediator.core.domain.mediation.errors

sealed class AdapterShowError {
    /**
     * The network's own error code and name, when it gives them.
     */
    data class ShowFailed(
        val adapterCode: Int? = null,
        val errorName: String? = null,
    ) : AdapterShowError()
}
