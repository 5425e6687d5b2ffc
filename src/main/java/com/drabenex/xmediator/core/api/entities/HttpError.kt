package com.drabenex.xmediator.core.api.entities

/**
 * Why a request to the back end failed.
 */
sealed class HttpError {
    abstract val message: String

    /** The back end answered with an error status. */
    data class ServerError(val code: Int, override val message: String) : HttpError()

    /** The back end could not be reached. */
    data class NetworkError(override val message: String) : HttpError()

    data class Unexpected(override val message: String) : HttpError()
}
