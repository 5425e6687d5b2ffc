package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.HttpError

internal sealed class WaterfallFailure {
    /**
     * The waterfall ran and no instance filled.
     */
    data class NoFill(val loadResult: InternalLoadResult) : WaterfallFailure()

    /**
     * The waterfall request failed.
     */
    data class RequestError(val httpError: HttpError) : WaterfallFailure()
}
