/*
 * Records one ad load attempt for a placement: a waterfall result in two forms, plus the bid
 * result. isFill uses the XMediatorToggles refactor flag to pick which form decides the fill.
 */
package com.drabenex.xmediator.core.domain.buffer.entities

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.XMediatorToggles

/**
 * waterfallResultFFI starts as a request error. With the toggle on, a buffer whose value was never
 * set reports no fill.
 */
internal class AdBuffer(
    val waterfallResult: Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>,
    val bidResult: BidResult,
    val placement: Placement,
    var waterfallResultFFI: Either<WaterfallFailure,WaterfallLoaded> = error(WaterfallFailure.RequestError(HttpError.Unexpected(""))),
) {

    fun isFill() : Boolean {
        // With the toggle on, any Success counts as fill. Otherwise a Success also needs a
        // non-null adapter.
        if(XMediatorToggles.isFullscreenRefactorEnabled)
            return waterfallResultFFI is Either.Success
        else
            return waterfallResult is Either.Success && waterfallResult.value.adapter != null
    }

}
