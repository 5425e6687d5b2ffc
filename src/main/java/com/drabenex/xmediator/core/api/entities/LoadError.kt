package com.drabenex.xmediator.core.api.entities

/**
 * Why a load ended without an ad.
 */
sealed class LoadError {
    /** No instance of the waterfall filled. */
    data object NoFill : LoadError()

    /** The waterfall request failed. */
    data class RequestFailed(val httpError: HttpError) : LoadError()

    /** load() was called on an ad that was already loaded, shown or destroyed. */
    data object AlreadyUsed : LoadError()
}
