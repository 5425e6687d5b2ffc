package com.drabenex.xmediator.core.api.entities

/**
 * Why a fullscreen ad could not be shown.
 */
sealed class ShowError {
    /** show() was called before load() or after a failed load. */
    data object NotRequested : ShowError()

    /** The loaded ad expired or its adapter is no longer ready. */
    data object NoLongerAvailable : ShowError()

    /** The ad was already shown or destroyed. */
    data object AlreadyUsed : ShowError()

    /** show() was called while the ad was still loading. */
    data object Loading : ShowError()

    /** The network failed to show the ad. */
    data class ShowFailed(val adapterCode: Int? = null, val errorName: String? = null) : ShowError()
}
