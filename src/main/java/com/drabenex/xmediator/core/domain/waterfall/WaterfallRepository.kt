package com.drabenex.xmediator.core.domain.waterfall

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall

internal interface WaterfallRepository {
    /**
     * Asks the back end for the waterfall of a placement. A failed request is returned as an
     * error, never thrown.
     */
    suspend fun find(waterfallRequest: WaterfallRequest): Either<HttpError, Waterfall>
}
